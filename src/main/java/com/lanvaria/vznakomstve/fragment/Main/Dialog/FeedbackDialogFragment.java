/*
 * Shows a contact form dialog with an email field, prefilled from stored user data, and a message
 * field. The send button checks the email first and then the message; the first empty one gets an
 * error and focus. When both are filled it shows a progress dialog and posts them through the
 * guest API together with App.getLang(). An "error" flag in the response shows the server message
 * inside this dialog. Otherwise the dialog closes and the message is shown from the activity.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.TextInput;

import org.json.JSONObject;

public class FeedbackDialogFragment extends DialogFragment {

    /**
     * Both inputs are created in onViewCreated and read by the send button handler.
     */
    private TextInput mEmail;
    private TextInput mMessage;

    public static FeedbackDialogFragment newInstance() {
        return new FeedbackDialogFragment();
    }

    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.title_contact_us);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        mEmail = new TextInput(getActivity(), view.findViewById(R.id.email));
        // optString returns "" when the stored user data has no email, which leaves the field
        // empty.
        mEmail.setValue(Settings.getUserData().optString("email"));
        mMessage = new TextInput(getActivity(), view.findViewById(R.id.message));

        view.findViewById(R.id.sendButton).setOnClickListener(v -> {
            // The email is checked before the message, so only one error is shown per tap.
            if (TextUtils.isEmpty(mEmail.getValue())) {
                mEmail.getEditText().setError(ctx().getString(R.string.error_enter_your_email));
                mEmail.focus();
            } else if (TextUtils.isEmpty(mMessage.getValue())) {
                mMessage.getEditText().setError(ctx().getString(R.string.error_enter_message));
                mMessage.focus();
            } else {
                ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
                // The request goes through the guest API, so sending does not depend on a
                // signed-in user call.
                NetHelper.getGuestApi().feedback(
                        mEmail.getValue().toString(),
                        mMessage.getValue().toString(),
                        App.getLang()
                ).enqueue(new RetryCallback<>(getActivity(), object -> {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A true "error" flag keeps the form open with the server's "msg" in an alert
                    // on the child fragment manager, so the user can edit and resend.
                    if (object.optBoolean("error")) {
                        try {
                            AlertDialogFragment.newInstance(
                                    object.optString("msg"),
                                    ctx().getString(R.string.alert_error)

                            ).showNow(getChildFragmentManager(), "alert");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // The dialog is dismissed first, so the success alert is shown on the
                            // activity's fragment manager, where it outlives this dialog.
                            dismiss();

                            AlertDialogFragment.newInstance(
                                    object.optString("msg"),
                                    ctx().getString(R.string.alert_title_information)

                            ).showNow(getActivity().getSupportFragmentManager(), "alert");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
            }
        });
    }

    /**
     * Falls back to the application context when the fragment is detached, so the network callback
     * can still resolve strings.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

}
