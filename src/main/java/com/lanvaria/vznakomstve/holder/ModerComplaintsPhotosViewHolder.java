/*
 * Caches a photo-complaint moderation row beyond UserViewHolder: the datetime, the photo, and four
 * buttons to go to the profile, approve, remove and ban. Each is found once by id; mProfileButton
 * reads the goToProfile id. Button fields are final, while the label and image fields are not.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerComplaintsPhotosViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public ImageView mPhoto;

    public final Button mProfileButton;

    public final Button mApproveButton;

    public final Button mRemoveButton;

    public final Button mBanButton;

    public ModerComplaintsPhotosViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mPhoto = itemView.findViewById(R.id.photo);

        mProfileButton = itemView.findViewById(R.id.goToProfile);

        mApproveButton = itemView.findViewById(R.id.approve);

        mRemoveButton = itemView.findViewById(R.id.remove);

        mBanButton = itemView.findViewById(R.id.ban);
    }
}
