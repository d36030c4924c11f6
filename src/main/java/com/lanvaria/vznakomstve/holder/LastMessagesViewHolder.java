/*
 * Holds a last-message row: an EmojiconTextView from the supernova emoji library for the message
 * and an ImageView for a photo. It does not extend UserViewHolder.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

public class LastMessagesViewHolder extends RecyclerView.ViewHolder {
    public EmojiconTextView mMessage;

    public ImageView mPhoto;

    public LastMessagesViewHolder (View itemView) {
        super(itemView);

        mMessage = itemView.findViewById(R.id.message);

        mPhoto = itemView.findViewById(R.id.photo);
    }
}
