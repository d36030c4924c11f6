package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

/**
 * Row holder for one monets pack in the store list: product title, formatted price and
 * description; the whole row is the click target.
 */
public class BuyMonetsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Looked up once per holder. The row layout must define title, price and description, or these
     * are null.
     */
    public TextView title, price, description;

    public BuyMonetsViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.title);
        price = itemView.findViewById(R.id.price);
        description = itemView.findViewById(R.id.description);
    }
}
