/*
 * Caches a waiting-photo moderation row beyond UserViewHolder: datetime, banns count, the photo,
 * and approve, remove and ban buttons, each found once by id. Button fields are final, while the
 * label and image fields are not.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerPhotosWaitViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public TextView mBannsCount;

    public ImageView mPhoto;

    public final Button mApproveButton;

    public final Button mRemoveButton;

    public final Button mBanButton;

    public ModerPhotosWaitViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mBannsCount = itemView.findViewById(R.id.bannsCount);

        mPhoto = itemView.findViewById(R.id.photo);

        mApproveButton = itemView.findViewById(R.id.approve);

        mRemoveButton = itemView.findViewById(R.id.remove);

        mBanButton = itemView.findViewById(R.id.ban);
    }
}
