/*
 * Caches the views of one row in a user-clones list: email, IP, agent and time texts, a
 * show-last-messages control, and both ban and unban buttons, beside the inherited user fields.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class UserClonesViewHolder extends UserViewHolder {

    public TextView mIp, mShowLastMessagesButton, mDatetime, mEmail, mAgent;
    public final Button mBanUserButton, mUnbanUserButton;
    public ImageView mPhoto;

    /**
     * By the time these lookups run, the superclass constructor has already resolved the shared
     * fields.
     */
    public UserClonesViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        mEmail = itemView.findViewById(R.id.email);
        mIp = itemView.findViewById(R.id.ip);
        mAgent = itemView.findViewById(R.id.agent);
        mShowLastMessagesButton = itemView.findViewById(R.id.showLastMessages);
        mBanUserButton = itemView.findViewById(R.id.banUser);
        mUnbanUserButton = itemView.findViewById(R.id.unbanUser);
    }
}
