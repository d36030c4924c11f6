/*
 * Adds an unread-count label to the UserViewHolder row views, looked up once when the holder is
 * built.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ContactsViewHolder extends UserViewHolder {
    public TextView mUnreadCount;

    public ContactsViewHolder (View itemView) {
        super(itemView);

        mUnreadCount = itemView.findViewById(R.id.unreadCount);
    }
}
