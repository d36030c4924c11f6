/*
 * Caches the message, photo and badge views of one spam list row, with the message held as an
 * EmojiconTextView from the emoji library.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

public class SpamViewHolder extends RecyclerView.ViewHolder {

    public EmojiconTextView mMessage;
    public ImageView mPhoto;
    /**
     * The badge is final and is bound once in the constructor.
     */
    public final TextView mBadge;

    public SpamViewHolder(View itemView) {
        super(itemView);

        mMessage = itemView.findViewById(R.id.message);
        mPhoto = itemView.findViewById(R.id.photo);
        mBadge = itemView.findViewById(R.id.badge);
    }
}
