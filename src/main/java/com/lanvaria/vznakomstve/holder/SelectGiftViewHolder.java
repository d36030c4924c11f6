/*
 * Caches one selectable gift item: its image and a RadioButton found under the title id, which
 * shows the text and also carries the checked state.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class SelectGiftViewHolder extends RecyclerView.ViewHolder {
    public ImageView mImage;
    public RadioButton mTitle;

    public SelectGiftViewHolder(View itemView) {
        super(itemView);

        mImage = itemView.findViewById(R.id.image);
        mTitle = itemView.findViewById(R.id.title);
    }
}
