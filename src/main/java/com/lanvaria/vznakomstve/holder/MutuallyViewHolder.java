/*
 * Caches the views of one row of the mutually list: like and rapture texts and a time, plus
 * buttons to open a chat, archive and remove, after the superclass resolves the shared user
 * fields.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class MutuallyViewHolder extends UserViewHolder {

    public TextView mLike, mDatetime, mRapture;
    /**
     * Unlike the archive row, this row has an archive button in place of the send-gift button.
     */
    public final Button mOpenChatButton, mArchiveButton, mRemoveButton;

    public MutuallyViewHolder(View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);
        mLike = itemView.findViewById(R.id.like);
        mRapture = itemView.findViewById(R.id.rapture);
        mOpenChatButton = itemView.findViewById(R.id.openChat);
        mArchiveButton = itemView.findViewById(R.id.archive);
        mRemoveButton = itemView.findViewById(R.id.remove);
    }

}
