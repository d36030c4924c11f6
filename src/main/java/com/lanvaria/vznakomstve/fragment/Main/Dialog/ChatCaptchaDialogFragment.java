/*
 * Shows a captcha image decoded from a Base64 string, collects the code the user types and hands
 * it, together with the captcha id, to a Listener. newInstance stores the id and image in the
 * arguments, onAttach resolves the listener from the parent fragment or else the host, and
 * onCreateDialog reads the arguments and passes everything to the static getAlertDialog.
 * getAlertDialog can also be called directly from an activity. The code reaches the listener
 * through either the positive button or the keyboard's Done action.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.helper.Helper;

public class ChatCaptchaDialogFragment extends DialogFragment {
    private String captchaImage;
    private String captchaId;
    private Listener mListener;

    /**
     * The keys "id" and "image" must match the ones onCreateDialog reads back.
     */
    public static ChatCaptchaDialogFragment newInstance(String captchaId, String encoded) {
        Bundle args = new Bundle();
        args.putString("id", captchaId);
        args.putString("image", encoded);
        ChatCaptchaDialogFragment fragment = new ChatCaptchaDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is called without a null check, so it has to be non-null by the time the user
     * confirms or presses Done.
     */
    public static AlertDialog getAlertDialog(FragmentActivity activity, String captchaId, String captchaImage, Listener listener) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated with a null root because the AlertDialog supplies the parent when setView
        // attaches the layout.
        View layout = inflater.inflate(R.layout.dialog_chat_captcha, null);

        final EditText code = layout.findViewById(R.id.code);

        ImageView captcha = layout.findViewById(R.id.captcha);

        captcha.setImageBitmap(Helper.getBitmapFromBase64String(captchaImage));

        // Focusing the field here lets the always-visible soft input mode set below open the
        // keyboard on the code field.
        code.requestFocus();

        // The positive button sends whatever is typed, even an empty string. The negative button
        // has no listener, so it only closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.chat_captcha_title)
                .setMessage(R.string.chat_captcha_message)
                .setView(layout)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialogInterface, int which) ->
                        listener.onChatCaptcha(captchaId, code.getText().toString())
                )
                .setNegativeButton(android.R.string.no, null)
                .create();

        if (dialog.getWindow() != null) {
            // Gravity TOP moves the dialog to the top of the screen, which leaves room for the
            // keyboard that is forced open on the next line.
            dialog.getWindow().getAttributes().gravity = Gravity.TOP;
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // The Done action does not close an AlertDialog by itself, so it is dismissed here after
        // sending the code. Returning true consumes every editor action, not only Done.
        code.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                listener.onChatCaptcha(captchaId, code.getText().toString());
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        });

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A parent fragment takes priority over the activity; whichever is used must implement
        // Listener or the cast throws ClassCastException.
        Fragment fragment = getParentFragment();

        if (fragment != null) {
            mListener = (Listener) getParentFragment();
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an activity there is nothing to inflate the layout from, so a plain dialog is
        // returned.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        if (getArguments() != null) {
            captchaId = getArguments().getString("id");
            captchaImage = getArguments().getString("image");
        }

        // The listener is captured by value here, so the dialog keeps calling the one resolved in
        // onAttach even after onDetach clears the field.
        return getAlertDialog(getActivity(), captchaId, captchaImage, mListener);
    }

    public interface Listener {
        void onChatCaptcha(String captchaId, String captchaCode);
    }
}
