/*
 * Caches a gift row's views beyond UserViewHolder: the datetime, a remove button, the gift image
 * with its enclosing view, and a text label with its enclosing view. mImage and mImageView read
 * different ids, image and imageView, as do mText and mWithText.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class GiftsViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public final Button mRemoveButton;

    public ImageView mImage;

    public final View mImageView;

    public TextView mText;

    public final View mWithText;

    public GiftsViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mRemoveButton = itemView.findViewById(R.id.remove);

        mImage = itemView.findViewById(R.id.image);

        mImageView = itemView.findViewById(R.id.imageView);

        mText = itemView.findViewById(R.id.text);

        mWithText = itemView.findViewById(R.id.withText);
    }
}
