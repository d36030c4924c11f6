/*
 * Caches a user-complaint moderation row. On top of UserViewHolder it holds a second set of user
 * views whose ids end in User (name, VIP, info, status text and icon, reputation, avatar, photos
 * count) and the user container. It also holds datetime, reason and comment labels, and buttons to
 * show last messages, ignore and ban. All fifteen lookups happen once in the constructor, and any
 * id the layout lacks leaves its field null.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class ModerComplaintsUsersViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public TextView mNameUser;

    public TextView mVipUser;

    public TextView mInfoUser;

    public TextView mStatusTextUser;

    public TextView mReputationUser;

    public ImageView mStatusIconUser;

    public ImageView mAvatarUser;

    public TextView mPhotosCountUser;

    public View mUser;

    public TextView mReason;

    public TextView mComment;

    public final Button mShowLastMessagesButton;

    public final Button mIgnoreButton;

    public final Button mBanButton;

    public ModerComplaintsUsersViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        // Each of these fields reads its own id ending in User, so it is bound separately from the
        // views the UserViewHolder constructor finds.
        mNameUser = itemView.findViewById(R.id.nameUser);

        mVipUser = itemView.findViewById(R.id.vipUser);

        mInfoUser = itemView.findViewById(R.id.infoUser);

        mStatusTextUser = itemView.findViewById(R.id.statusTextUser);

        mReputationUser = itemView.findViewById(R.id.reputationUser);

        mStatusIconUser = itemView.findViewById(R.id.statusIconUser);

        mAvatarUser = itemView.findViewById(R.id.avatarUser);

        mPhotosCountUser = itemView.findViewById(R.id.photosCountUser);

        mUser = itemView.findViewById(R.id.user);

        mReason = itemView.findViewById(R.id.reason);

        mComment = itemView.findViewById(R.id.comment);

        mShowLastMessagesButton = itemView.findViewById(R.id.showLastMessages);

        mIgnoreButton = itemView.findViewById(R.id.ignore);

        mBanButton = itemView.findViewById(R.id.ban);
    }
}
