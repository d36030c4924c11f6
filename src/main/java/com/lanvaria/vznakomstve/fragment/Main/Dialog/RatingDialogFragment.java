/*
 * Shows a dialog with a rating bar. The positive button reports the selected rating to a host
 * Listener, and the negative button resets the stored rate count to 0. The host is the parent
 * fragment if there is one, otherwise the activity, and it must implement Listener.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Storage;

public class RatingDialogFragment extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach; send does nothing while it is null.
     */
    private Listener mListener;

    private AppCompatRatingBar mRatingBar;

    public RatingDialogFragment() {
        // Required empty public constructor
    }

    public static RatingDialogFragment newInstance() {
        return new RatingDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment takes priority over the activity; a host that does not implement
        // Listener makes the cast throw ClassCastException.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mListener = (Listener) parentFragment;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach()
    {
        mListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // The view is inflated with no root because AlertDialog supplies its own container.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rating, null);
        mRatingBar = view.findViewById(R.id.rating);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.button_rate_app, (dialogInterface, i) -> send())
                .setNegativeButton(R.string.button_rate_later, (dialog, which) -> Storage.setAppRateCount(0))
                .create();
    }

    /**
     * Reads the bar's rating at click time and forwards it; if the dialog is detached, the rating
     * is dropped.
     */
    void send() {
        if (mListener == null) return;
        mListener.onRating(mRatingBar.getRating());
    }

    public interface Listener {
        void onRating(float rating);
    }
}
