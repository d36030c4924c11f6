/*
 * Caches the views of one row of the mutually archive list: like and rapture texts and a time,
 * plus buttons to open a chat, send a gift and remove the entry, beside the inherited user fields.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class MutuallyArchiveViewHolder extends UserViewHolder {

    public TextView mLikes, mDatetime, mRaptures;
    /**
     * All three buttons are final, so each is bound once and kept for the life of the holder.
     */
    public final Button mOpenChatButton, mSendGiftButton, mRemoveButton;

    public MutuallyArchiveViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        mLikes = itemView.findViewById(R.id.likes);
        mRaptures = itemView.findViewById(R.id.raptures);
        mOpenChatButton = itemView.findViewById(R.id.openChat);
        mSendGiftButton = itemView.findViewById(R.id.sendGift);
        mRemoveButton = itemView.findViewById(R.id.remove);
    }

}
