package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

/**
 * Row holder for one VIP period offer: title, price in monets and description; the whole row is
 * the click target.
 */
public class BuyVipViewHolder extends RecyclerView.ViewHolder {

    /**
     * Looked up once per holder. The layout must define title, price and description ids, or these
     * are null.
     */
    public TextView mTitle, mPrice, mDescription;

    public BuyVipViewHolder(View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.title);
        mPrice = itemView.findViewById(R.id.price);
        mDescription = itemView.findViewById(R.id.description);
    }
}
