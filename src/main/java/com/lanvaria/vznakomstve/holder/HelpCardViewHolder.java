/*
 * Holds a help card's title and html text views, looked up once from the row. Unlike the user
 * rows, it extends RecyclerView.ViewHolder directly.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

public class HelpCardViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitle;

    public TextView mHtml;

    public HelpCardViewHolder (View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.title);

        mHtml = itemView.findViewById(R.id.html);
    }
}
