package com.lanvaria.vznakomstve.fragment.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Message dialog with a single OK button. A host that implements Listener (the parent fragment
 * first, then the activity) hears when the message is closed, with the tag the dialog was shown
 * under; hosts that do not implement it just show the message.
 */
public class AlertDialogFragment extends DialogFragment {
    private String title;
    private CharSequence message;

    public interface Listener {
        void onAlert(String tag);
    }

    public static AlertDialogFragment newInstance(CharSequence message) {
        return newInstance(message, null);
    }

    /**
     * The second argument is the dialog title; null leaves the dialog untitled.
     */
    public static AlertDialogFragment newInstance(CharSequence message, String title) {
        Bundle args = new Bundle();
        // A null title is stored as null, and setTitle(null) shows no title area.
        args.putString("title", title);
        args.putCharSequence("message", message);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The same message as a plain dialog, for when the fragment cannot be shown (state already
     * saved).
     */
    public static AlertDialog getAlertDialog(Context context, String message) {
        return getAlertDialog(context, message, null, null);
    }

    /**
     * A plain dialog that calls listener.onAlert(tag) when it is closed by the button or by
     * cancelling.
     */
    public static AlertDialog getAlertDialog(Context context, CharSequence message, Listener listener, String tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onAlert(tag);
                    }
                });
        if (listener != null) {
            // Back or a touch outside cancels without pressing the button, so each close reports
            // exactly once.
            builder.setOnCancelListener(dialog -> listener.onAlert(tag));
        }
        return builder.create();
    }

    public AlertDialogFragment() {
    }

    private Listener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Unlike the confirm dialog, most hosts do not listen, so the host is checked, not cast.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof Listener) {
            mListener = (Listener) parentFragment;
        } else if (parentFragment == null && context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a close after detaching reaches no host that is gone.
        mListener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read at every dialog creation from the saved arguments, so the text survives recreation.
        if (getArguments() != null) {
            this.title = getArguments().getString("title");
            this.message = getArguments().getCharSequence("message");
        }
        if (getActivity() == null) {
            // Without an activity the default empty dialog is returned, with no message and no
            // button.
            return super.onCreateDialog(savedInstanceState);
        }
        // The button reports here; cancelling is reported from onCancel, which the dialog
        // fragment receives instead of a dialog listener.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> notifyListener())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Pressing the button is not a cancel, so the listener hears each close once.
        notifyListener();
    }

    private void notifyListener() {
        if (mListener != null) {
            // The tag is the one given to showNow, such as "alert", so a host can tell its dialogs
            // apart.
            mListener.onAlert(getTag());
        }
    }
}
