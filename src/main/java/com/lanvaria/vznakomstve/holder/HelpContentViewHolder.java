/*
 * Holds the single content text view of a help row, found by id once so that binding never repeats
 * the lookup.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class HelpContentViewHolder extends RecyclerView.ViewHolder {
    public TextView mContent;

    public HelpContentViewHolder (View itemView) {
        super(itemView);

        mContent = itemView.findViewById(R.id.content);
    }
}
