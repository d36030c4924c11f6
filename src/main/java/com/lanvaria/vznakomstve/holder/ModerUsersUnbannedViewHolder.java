/*
 * Caches the views of one row in a list of unbanned users: the ban count, a time, a
 * show-last-messages control and a ban button, looked up after the superclass resolves the shared
 * user fields.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerUsersUnbannedViewHolder extends UserViewHolder {

    public TextView mBannsCount, mShowLastMessagesButton, mDatetime;
    public final Button mBanUserButton;
    public ImageView mPhoto;

    public ModerUsersUnbannedViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        mBannsCount = itemView.findViewById(R.id.bannsCount);
        mShowLastMessagesButton = itemView.findViewById(R.id.showLastMessages);
        mBanUserButton = itemView.findViewById(R.id.banUser);
    }
}
