/*
 * Caches a fan row's views on top of UserViewHolder: a datetime label, an open button, and the
 * hidden and opened containers, with a separate hidden avatar. Lookups happen once in the
 * constructor, and an id missing from the inflated layout leaves its field null.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class FansViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public final Button mOpenButton;

    public View mHidden;

    public ImageView mHiddenAvatar;

    public View mOpened;

    public FansViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mOpenButton = itemView.findViewById(R.id.open);

        mHidden = itemView.findViewById(R.id.hidden);

        mHiddenAvatar = itemView.findViewById(R.id.hiddenAvatar);

        mOpened = itemView.findViewById(R.id.opened);
    }
}
