/*
 * Caches the views of one photo list item: the image, its status text and a view under the
 * mainPhoto id; it extends RecyclerView.ViewHolder directly, so no user fields are looked up.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class PhotosViewHolder extends RecyclerView.ViewHolder {

    public ImageView mPhoto;
    public TextView mPhotoStatus;
    public View mMain;

    public PhotosViewHolder(View itemView) {
        super(itemView);

        mMain = itemView.findViewById(R.id.mainPhoto);
        mPhoto = itemView.findViewById(R.id.photo);
        mPhotoStatus = itemView.findViewById(R.id.photoStatus);
    }
}
