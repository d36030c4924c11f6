/*
 * Full-screen dialog for editing the chat filter: a minimum reputation and a match-filter flag.
 * When the view is created it fetches the current values from the user API and fills the form. The
 * toolbar's done item and the keyboard's Done action both call save. save clamps the reputation,
 * converts the checkbox to 0 or 1, and shows a progress dialog while it posts both values. On
 * success it shows a toast and closes.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.TextInput;

public class ChatFilterDialogFragment extends DialogFragment {
    private TextInput mReputation;
    private CheckBox mMatchFilter;

    public static ChatFilterDialogFragment newInstance() {
        return new ChatFilterDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTheme is overridden below, so the style the dialog actually uses comes from there.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_chat_filter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.title_chat_filter);

        // The navigation arrow closes the dialog without saving. The try guards against dismiss
        // failing when the fragment state is already saved.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        toolbar.inflateMenu(R.menu.fragment_options_done);

        // Returning true marks every menu click as handled, including items other than done.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.done) {
                save();
            }
            return true;
        });

        mMatchFilter = view.findViewById(R.id.matchFilter);
        mReputation = new TextInput(getContext(), view.findViewById(R.id.reputation));

        // Pressing Done on the keyboard saves, the same as the toolbar item.
        mReputation.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save();
            }
            return true;
        });

        // The response wraps the values in "item". min_reputation is read as a string for the text
        // field, and match_filter is 1 when the checkbox should be checked.
        NetHelper.getUserApi().getChatFilter().enqueue(new RetryCallback<>(getContext(), response -> {
            mReputation.setValue(response.getJSONObject("item").getString("min_reputation"));
            mMatchFilter.setChecked(response.getJSONObject("item").getInt("match_filter") == 1);
        }));
    }

    private void save() {
        int reputation = 0;

        try {
            // Empty or non-numeric input leaves reputation at 0, so "abc" is saved as 0.
            reputation = Integer.parseInt(mReputation.getValue().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keep the reputation within 0..100
        if (reputation > 100) {
            // For example, 150 is saved as 100 and -5 as 0.
            reputation = 100;
        } else if (reputation < 0) {
            reputation = 0;
        }

        // Sent as 1 or 0, the same encoding that onViewCreated reads back.
        int matchFilter = mMatchFilter.isChecked() ? 1 : 0;

        // The string is looked up through ctx() so it still resolves if the fragment has lost its
        // context. The dialog itself gets getContext().
        ProgressDialog progressDialog = Helper.showProgressDialog(getContext(), ctx().getString(R.string.progress_saving));

        // Only the success callback dismisses the progress dialog and closes the fragment.
        NetHelper.getUserApi().saveChatFilter(reputation, matchFilter).enqueue(new RetryCallback<>(getContext(), response -> {
            Helper.toast(R.string.toast_chat_filter_save);

            try {
                progressDialog.dismiss();
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

    }

    /**
     * Falls back to the application context when the fragment is not attached, so resource lookups
     * still work.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        } else {
            return App.getContext();
        }
    }

    @Override
    public int getTheme() {
        // DialogFragment builds its dialog with this theme, so the animated variant is the one
        // applied to the window.
        return R.style.MyTheme_App_NoActionBar_Anim;
    }
}
