/*
 * Caches the views of one banned-user list row so an adapter can fill them without repeated
 * lookups; the superclass constructor runs first and resolves the shared user fields, then this
 * adds the ban time, ban count, IP, a show-last-messages control and an unban button.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerUsersBannedViewHolder extends UserViewHolder {

    public TextView mIp, mShowLastMessagesButton, mDatetime, mBannsCount;
    public final Button mUnbanUserButton;
    public ImageView mPhoto;

    /**
     * findViewById returns null for any id that the inflated row lacks.
     */
    public ModerUsersBannedViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        mBannsCount = itemView.findViewById(R.id.bannsCount);
        mIp = itemView.findViewById(R.id.ip);
        mShowLastMessagesButton = itemView.findViewById(R.id.showLastMessages);
        mUnbanUserButton = itemView.findViewById(R.id.unbanUser);
    }
}
