/*
 * Holds a help section row: a header label and a RecyclerView nested inside the row, both found
 * once by id when the holder is built.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class HelpViewHolder extends RecyclerView.ViewHolder {
    public TextView mHeader;

    public RecyclerView mRecycler;

    public HelpViewHolder (View itemView) {
        super(itemView);

        mHeader = itemView.findViewById(R.id.header);

        mRecycler = itemView.findViewById(R.id.recycler);
    }
}
