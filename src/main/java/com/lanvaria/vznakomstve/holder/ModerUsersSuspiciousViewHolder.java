/*
 * Caches the views of one suspicious-user row: an email, an IP, a time, a show-last-messages
 * control, and both ban and unban controls on top of the inherited user fields.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerUsersSuspiciousViewHolder extends UserViewHolder {

    /**
     * The unban control is typed as TextView, so any TextView subclass found under that id can be
     * assigned, a Button included.
     */
    public TextView mIp, mShowLastMessagesButton,  mEmail, mDatetime, mUnbanUserButton;
    public final Button mBanUserButton;
    public ImageView mPhoto;

    public ModerUsersSuspiciousViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        mEmail = itemView.findViewById(R.id.email);
        mIp = itemView.findViewById(R.id.ip);
        mShowLastMessagesButton = itemView.findViewById(R.id.showLastMessages);
        mBanUserButton = itemView.findViewById(R.id.banUser);
        mUnbanUserButton = itemView.findViewById(R.id.unbanUser);
    }
}
