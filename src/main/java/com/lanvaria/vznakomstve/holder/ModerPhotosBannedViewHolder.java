/*
 * Caches a banned-photo moderation row beyond UserViewHolder: banns count, datetime, the photo and
 * a single approve button. It looks up no remove or ban button.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerPhotosBannedViewHolder extends UserViewHolder {
    public TextView mBannsCount;

    public TextView mDatetime;

    public ImageView mPhoto;

    public final Button mApproveButton;

    public ModerPhotosBannedViewHolder (View itemView) {
        super(itemView);

        mBannsCount = itemView.findViewById(R.id.bannsCount);

        mDatetime = itemView.findViewById(R.id.datetime);

        mPhoto = itemView.findViewById(R.id.photo);

        mApproveButton = itemView.findViewById(R.id.approve);
    }
}
