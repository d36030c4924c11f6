package com.lanvaria.vznakomstve.fragment.Main;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowDialog;

/** Steps the profile screens' tests share: tab fragments, confirms and list dialogs. */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /** The tab (or other child fragment) of the given type. */
    public static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test instead of returning null, so callers can chain on the result.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The message of the alert dialog that is showing, or "". */
    public static String latestMessage() {
        // A dismissed alert can still be the latest dialog; checking isShowing keeps its stale
        // message from being read.
        Object dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !((AlertDialog) dialog).isShowing()) {
            return "";
        }
        TextView message = ((AlertDialog) dialog).findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps "yes" in the confirm that is showing. */
    public static void yes() {
        // Idling first makes sure the confirm just requested is shown before its button is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list field and picks the item at index in the list it opens. */
    public static void pick(View field, int index) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view in the tree that shows exactly this text. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view matches; the first match in depth-first order wins.
        return null;
    }
}
