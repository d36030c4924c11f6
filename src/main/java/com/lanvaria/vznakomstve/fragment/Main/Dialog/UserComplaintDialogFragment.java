/*
 * Shows a full-screen dialog for reporting another user, whose id arrives through the fragment
 * arguments. A radio group sets a numeric reason code and changes the comment hint, a text field
 * takes a comment, and a checkbox asks for a blacklist entry. The send button checks the input and
 * posts all of these through the user API behind a progress dialog. The server's text then appears
 * either in an alert, which closes this dialog through onAlert, or in a toast followed by closing
 * right away.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.TextInput;

/**
 * Implements the alert listener so the activity-built fallback alert can call onAlert and close
 * this dialog.
 */
public class UserComplaintDialogFragment extends DialogFragment implements AlertDialogFragment.Listener {
    private int mUserId;
    private TextInput mComment;
    private TextInputLayout mCommentLayout;
    private CheckBox mAddToBlackList;
    /**
     * Starts at 2, the code sent if the radio group is never touched; only code 0 makes the
     * comment mandatory.
     */
    private int mReasonValue = 2;

    /**
     * The id goes into the arguments bundle so it is restored when the fragment is recreated;
     * onCreate reads it back.
     */
    public static UserComplaintDialogFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        UserComplaintDialogFragment fragment = new UserComplaintDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
        // Without arguments mUserId stays 0.
        if (getArguments() != null) {
            mUserId = getArguments().getInt("userId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_user_complaint, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_user_complaint);
        // dismiss() can throw once the fragment state is saved, so the failure is only logged.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //Получение полей ввода
        mCommentLayout = view.findViewById(R.id.commentLayout);
        mComment = new TextInput(getActivity(), view.findViewById(R.id.comment));
        mAddToBlackList = view.findViewById(R.id.addToBlackList);

        //Выбор причины пожаловаться
        ((RadioGroup) view.findViewById(R.id.reason)).setOnCheckedChangeListener((group, checkedId) -> {
            // Maps each radio id to codes 0 to 4; an id not listed leaves the previous code in
            // place.
            switch (checkedId) {
                case R.id.reason0:
                    mReasonValue = 0;
                    break;
                case R.id.reason1:
                    mReasonValue = 1;
                    break;
                case R.id.reason2:
                    mReasonValue = 2;
                    break;
                case R.id.reason3:
                    mReasonValue = 3;
                    break;
                case R.id.reason4:
                    mReasonValue = 4;
                    break;
            }
            // The hint marks the comment as required only for reason 0, matching the check in the
            // send handler.
            if (mReasonValue == 0) {
                mCommentLayout.setHint(ctx().getString(R.string.field_your_comment_required));
            } else {
                mCommentLayout.setHint(ctx().getString(R.string.field_your_comment_not_required));
            }
        });

        //Отправка
        view.findViewById(R.id.sendButton).setOnClickListener(v -> {
            // Only reason 0 with an empty comment is blocked; for example, reason 3 with an empty
            // field sends an empty string.
            if (mReasonValue == 0 && mComment.getValue().toString().isEmpty()) {
                mComment.getEditText().setError(ctx().getString(R.string.error_field_required));
                mComment.focus();
                return;
            }

            // The progress dialog is opened before the request and closed first thing in the
            // response handler.
            final ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
            // The blacklist checkbox is sent as 1 when checked and 0 otherwise.
            NetHelper.getUserApi().sendComplaintOnUser(mUserId, mReasonValue, mComment.getValue().toString(), mAddToBlackList.isChecked() ? 1 : 0)
                    .enqueue(new RetryCallback<>(getActivity(), response -> {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A true "alert" flag shows the HTML-formatted text in a dialog, and the
                        // user closes this fragment from there.
                        if (response.optBoolean("alert", false)) {
                            try {
                                AlertDialogFragment.newInstance(Html.fromHtml(response.getString("text")), "alert").showNow(getChildFragmentManager(), "alert");
                            } catch (Exception e) {
                                // If showing the child dialog fails, a plain dialog is built on
                                // the activity with this fragment as listener, so onAlert still
                                // runs.
                                if (getActivity() != null) {
                                    AlertDialogFragment.getAlertDialog(getActivity(), Html.fromHtml(response.getString("text")), this, "alert").show();
                                }
                            }
                        } else {
                            // Without the flag the text is toasted and the dialog closes at once.
                            Helper.toast(response.getString("text"));
                            onAlert("alert");
                        }
                    }));
        });
    }

    @Override
    public void onAlert(String tag) {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    /**
     * Falls back to the application context when the fragment is detached, so string lookups in
     * late network callbacks still work.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }

}
