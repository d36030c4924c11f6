/*
 * Caches the views of one spammer list row, adding a spam count, a time, a show-last-messages
 * control and a ban button to the user fields that the superclass constructor resolves first.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerUsersSpammersViewHolder extends UserViewHolder {

    public TextView mSpamCount, mShowLastMessagesButton, mDatetime;
    public final Button mBanUserButton;
    public ImageView mPhoto;

    public ModerUsersSpammersViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        // This is null if the row layout has no spamCount view.
        mSpamCount = itemView.findViewById(R.id.spamCount);
        mShowLastMessagesButton = itemView.findViewById(R.id.showLastMessages);
        mBanUserButton = itemView.findViewById(R.id.banUser);
    }
}
