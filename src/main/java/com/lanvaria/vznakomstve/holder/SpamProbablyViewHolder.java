/*
 * Caches the views of one probable-spam message row: the message text in an EmojiconTextView from
 * the emoji library, a photo, a badge, and name, info and spam texts.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

public class SpamProbablyViewHolder extends RecyclerView.ViewHolder {

    public EmojiconTextView mMessage;
    public ImageView mPhoto;
    /**
     * These four fields are final, so each must be assigned exactly once in the constructor.
     */
    public final TextView mBadge, mName, mInfo, mSpam;

    public SpamProbablyViewHolder(View itemView) {
        super(itemView);

        mMessage = itemView.findViewById(R.id.message);
        mPhoto = itemView.findViewById(R.id.photo);
        mBadge = itemView.findViewById(R.id.badge);
        mName = itemView.findViewById(R.id.name);
        mInfo = itemView.findViewById(R.id.info);
        mSpam = itemView.findViewById(R.id.spam);
    }
}
