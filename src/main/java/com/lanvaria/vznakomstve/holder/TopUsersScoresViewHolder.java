/*
 * Adds one scores text view to the shared user row fields for a top-users list row.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class TopUsersScoresViewHolder extends UserViewHolder {

    public TextView mScores;

    public TopUsersScoresViewHolder(View itemView) {
        super(itemView);
        mScores = itemView.findViewById(R.id.scores);
    }
}
