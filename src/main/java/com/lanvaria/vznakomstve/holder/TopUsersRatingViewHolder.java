/*
 * Extends the shared user row holder with one rating text view for a top-users list row.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class TopUsersRatingViewHolder extends UserViewHolder {

    public TextView mRating;

    public TopUsersRatingViewHolder(View itemView) {
        super(itemView);
        mRating = itemView.findViewById(R.id.rating);
    }
}
