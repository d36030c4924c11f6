/*
 * Caches a like row's views beyond UserViewHolder: datetime, like and rapture labels, and buttons
 * to send a like, send a rapture and remove. The buttons read the ids sendLike and sendRapture,
 * not the like and rapture ids used by the labels.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class LikesViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public TextView mLike;

    public TextView mRapture;

    public final Button mLikeButton;

    public final Button mRaptureButton;

    public final Button mRemoveButton;

    public LikesViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mLike = itemView.findViewById(R.id.like);

        mRapture = itemView.findViewById(R.id.rapture);

        mLikeButton = itemView.findViewById(R.id.sendLike);

        mRaptureButton = itemView.findViewById(R.id.sendRapture);

        mRemoveButton = itemView.findViewById(R.id.remove);
    }
}
