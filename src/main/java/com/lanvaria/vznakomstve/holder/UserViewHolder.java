/*
 * Serves as the base holder for user list rows: it looks up the name, info, VIP, reputation,
 * status, photos-count, avatar and progress views once, so the moderation, top-users, clones and
 * mutually holders only add their row-specific lookups.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class UserViewHolder extends RecyclerView.ViewHolder {

    public View mProgress;
    public TextView mName, mInfo, mVip, mReputation, mStatusText, mPhotosCount;
    public ImageView mStatusIcon, mAvatar;

    /**
     * If a row layout lacks any of these ids, the matching field stays null, so subclasses built
     * on a layout without them must not assume the field is set.
     */
    public UserViewHolder(View itemView) {
        super(itemView);

        mProgress = itemView.findViewById(R.id.progress);
        mName = itemView.findViewById(R.id.name);
        mVip = itemView.findViewById(R.id.vip);
        mInfo = itemView.findViewById(R.id.info);
        mStatusText = itemView.findViewById(R.id.statusText);
        mReputation = itemView.findViewById(R.id.reputation);
        mStatusIcon = itemView.findViewById(R.id.statusIcon);
        mAvatar = itemView.findViewById(R.id.avatar);
        mPhotosCount = itemView.findViewById(R.id.photosCount);

    }
}
