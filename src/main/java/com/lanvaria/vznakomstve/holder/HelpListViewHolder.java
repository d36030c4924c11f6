/*
 * Holds the title text view of a help list row, extending RecyclerView.ViewHolder directly, with
 * the view found by id once.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class HelpListViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitle;

    public HelpListViewHolder (View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.title);
    }
}
