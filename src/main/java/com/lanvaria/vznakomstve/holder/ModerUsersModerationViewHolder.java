/*
 * Caches the views of one moderation list row: the inherited user fields plus a time, a
 * banned-photos text, a show-last-messages control and a ban button.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerUsersModerationViewHolder extends UserViewHolder {

    public TextView mBannedPhotos, mShowLastMessagesButton, mDatetime;
    public final Button mBanUserButton;
    public ImageView mPhoto;

    public ModerUsersModerationViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        mBannedPhotos = itemView.findViewById(R.id.bannedPhotos);
        mShowLastMessagesButton = itemView.findViewById(R.id.showLastMessages);
        // Because the ban button is final, it must be assigned exactly once, here.
        mBanUserButton = itemView.findViewById(R.id.banUser);
    }
}
