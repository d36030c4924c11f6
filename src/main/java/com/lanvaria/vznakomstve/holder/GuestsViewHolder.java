/*
 * Caches a guest row's views beyond UserViewHolder: datetime, total and novelty labels, and
 * buttons to open a chat, send a gift and remove the entry. The button fields are final, while the
 * label fields can be reassigned after construction.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class GuestsViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public TextView mTotal;

    public TextView mNovelty;

    public final Button mOpenChatButton;

    public final Button mSendGiftButton;

    public final Button mRemoveButton;

    public GuestsViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mTotal = itemView.findViewById(R.id.total);

        mNovelty = itemView.findViewById(R.id.novelty);

        mOpenChatButton = itemView.findViewById(R.id.openChat);

        mSendGiftButton = itemView.findViewById(R.id.sendGift);

        mRemoveButton = itemView.findViewById(R.id.remove);
    }
}
