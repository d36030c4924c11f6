/*
 * Shows a yes/no alert whose title, message, event name and JSON payload are packed into the
 * fragment's arguments by the newInstance overloads and read back in onCreateDialog, so a
 * recreated fragment shows the same content. The listener is taken in onAttach from the parent
 * fragment when there is one, otherwise from the host context, and is cleared in onDetach.
 * Pressing yes hands the payload and event name to that listener; pressing no only closes the
 * dialog.
 */
package com.lanvaria.vznakomstve.fragment.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmDialogFragment extends DialogFragment {
    private String eventName;
    private String title;
    private CharSequence message;
    /**
     * Parsed from the JSON text argument; stays null if parsing fails, in which case onConfirm
     * receives null.
     */
    private JSONObject jsonObject;

    public interface Listener {
        void onConfirm(JSONObject data, String eventName);
    }

    public static ConfirmDialogFragment newInstance(CharSequence message) {
        // Callers that give no event get "default", so a listener serving several dialogs can only
        // tell them apart when an explicit event is passed.
        return newInstance(message, "default");
    }

    public static ConfirmDialogFragment newInstance(CharSequence message, JSONObject jsonObject) {
        return newInstance(message, "default", jsonObject);
    }

    public static ConfirmDialogFragment newInstance(CharSequence message, String event) {
        return newInstance(message, event, new JSONObject());
    }

    public static ConfirmDialogFragment newInstance(CharSequence message, String title, String event) {
        return newInstance(message, title, event, new JSONObject());
    }

    public static ConfirmDialogFragment newInstance(CharSequence message, String event, JSONObject jsonObject) {
        // A null title is stored as null and later replaced by the confirm_title string, because
        // Bundle.getString with a default returns the default for a null value.
        return newInstance(message, null, event, jsonObject);
    }

    public static ConfirmDialogFragment newInstance(CharSequence message, String title, String event, JSONObject jsonObject) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequence("message", message);
        args.putString("event", event);
        // A Bundle cannot hold a JSONObject, so it travels as text; jsonObject must be non-null
        // because toString is called on it.
        args.putString("jsonObject", jsonObject.toString());
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, which is why all
     * data goes through arguments.
     */
    public ConfirmDialogFragment() {
    }

    private Listener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // Throws ClassCastException when the parent or host does not implement Listener, so
            // every host that shows this dialog must implement it.
            mListener = (Listener) parentFragment;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.title = getArguments().getString("title", ctx().getString(R.string.confirm_title));
            this.message = getArguments().getCharSequence("message");
            this.eventName = getArguments().getString("event");
            try {
                this.jsonObject = new JSONObject(getArguments().getString("jsonObject"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Without an activity the plain dialog from the superclass is returned, with no title,
        // message or buttons.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onConfirm(jsonObject, eventName);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    /**
     * Falls back to the application context so the default title string can still be resolved
     * while the fragment has no context.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        }
        return App.getContext();
    }
}
