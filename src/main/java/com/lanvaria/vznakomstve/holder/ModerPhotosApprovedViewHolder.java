/*
 * Caches an approved-photo moderation row beyond UserViewHolder: banns count, datetime, the photo,
 * and remove and ban buttons. Unlike the wait and active holders, it looks up no approve button.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerPhotosApprovedViewHolder extends UserViewHolder {
    public TextView mBannsCount;

    public TextView mDatetime;

    public ImageView mPhoto;

    public final Button mRemoveButton;

    public final Button mBanButton;

    public ModerPhotosApprovedViewHolder (View itemView) {
        super(itemView);

        mBannsCount = itemView.findViewById(R.id.bannsCount);

        mDatetime = itemView.findViewById(R.id.datetime);

        mPhoto = itemView.findViewById(R.id.photo);

        mRemoveButton = itemView.findViewById(R.id.remove);

        mBanButton = itemView.findViewById(R.id.ban);
    }
}
