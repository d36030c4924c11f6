/*
 * Caches the image and user-name views of one gift item in a profile list; it extends
 * RecyclerView.ViewHolder directly and skips the shared user row fields.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class ProfileGiftsViewHolder extends RecyclerView.ViewHolder {
    public ImageView mImage;
    public TextView mUserName;

    public ProfileGiftsViewHolder(View itemView) {
        super(itemView);

        mImage = itemView.findViewById(R.id.image);
        mUserName = itemView.findViewById(R.id.userName);
    }
}
