package com.lanvaria.vznakomstve;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.lanvaria.vznakomstve.activity.MainActivity;

/** What a person reads on the main screen: drawer badges and the dialogs shown by tag. */
public final class MainScreen {

    private MainScreen() {
    }

    /** The badge text of a drawer item, "" while it is hidden. */
    public static String badge(MainActivity activity, int itemId) {
        // The badge sits in the menu item's action view. A missing item or action view throws and
        // fails the test.
        TextView badge = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(itemId)
                .getActionView().findViewById(R.id.badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The showing dialog of the dialog fragment with this tag, or null. */
    public static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        // A dialog that exists but is not showing counts as none. The cast assumes the fragment
        // shows an AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the showing dialog with this tag, "" when none shows. */
    public static String message(MainActivity activity, String tag) {
        AlertDialog dialog = dialog(activity, tag);
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
