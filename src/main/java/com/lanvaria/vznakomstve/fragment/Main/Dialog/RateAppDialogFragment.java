/*
 * Asks the user to rate the app. The rate button sets the stored rate count to -1 and opens the
 * app's store page through MainActivity, so the host activity must be a MainActivity. The later
 * button resets the count to 0.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Storage;
import com.lanvaria.vznakomstve.activity.MainActivity;

public class RateAppDialogFragment extends DialogFragment {
    public static RateAppDialogFragment newInstance() {
        return new RateAppDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an activity the builder has no context, so the default dialog is returned
        // instead.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_title_rate_app)
                .setMessage(R.string.aler_message_rate_app)
                .setPositiveButton(R.string.button_rate_app, (dialog, which) -> {
                    Storage.setAppRateCount(-1);
                    ((MainActivity)getActivity()).openAppPageInPlayMarket();
                })
                .setNegativeButton(R.string.button_rate_later, (dialog, which) -> Storage.setAppRateCount(0))
                .create();
    }
}
