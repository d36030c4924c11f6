package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

/**
 * Row holder for a city found through the VK cities search: the title and a description line with
 * the region and area. mView is the clickable row itself.
 */
public class VKCItiesViewHolder extends RecyclerView.ViewHolder {

    /**
     * The same view as itemView, kept under its own name for attaching the click listener.
     */
    public final View mView;

    /**
     * These are null if the row layout lacks the title or description id.
     */
    public TextView mTitle, mDescription;

    public VKCItiesViewHolder(View itemView) {
        super(itemView);

        mView = itemView;
        mTitle = itemView.findViewById(R.id.title);
        mDescription = itemView.findViewById(R.id.description);
    }
}
