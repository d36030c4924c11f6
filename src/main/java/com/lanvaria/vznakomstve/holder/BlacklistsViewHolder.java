/*
 * Holds a blacklist row's views: those of UserViewHolder plus a datetime label and a remove
 * button, each found once by id from the row view.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvaria.vznakomstve.R;

public class BlacklistsViewHolder extends UserViewHolder {
    public TextView mDatetime;

    public final Button mRemoveButton;

    public BlacklistsViewHolder (View itemView) {
        super(itemView);

        mDatetime = itemView.findViewById(R.id.datetime);

        mRemoveButton = itemView.findViewById(R.id.remove);
    }
}
