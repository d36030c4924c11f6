/*
 * Caches a favorites row's views beyond those of UserViewHolder: a datetime label plus buttons to
 * open a chat and to remove the entry, each found once by id.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class FavoritesViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public final Button mOpenChatButton;

    public final Button mRemoveButton;

    public FavoritesViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mOpenChatButton = itemView.findViewById(R.id.openChat);

        mRemoveButton = itemView.findViewById(R.id.remove);
    }
}
