/*
 * Shows a message in a full-screen dialog, lets the user edit its text and tick two options, then
 * sends a block-spam request for the given user id. Arguments come from the Bundle in onCreate,
 * the listener is resolved in onAttach, and the views and request are wired in onViewCreated. On a
 * successful response it shows a toast, reports the list position and whether the text was edited
 * to the listener, then closes the progress dialog and itself. A toolbar menu item copies the
 * original message to the clipboard.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.TextInput;

public class BlockSpamDialogFragment extends DialogFragment {

    // Listener
    private Listener mListener;

    // Arguments
    private int mUserId, mPosition;
    private String mMessage;

    // Views
    private TextInput mText;
    private CheckBox mAddToStopList, mAddToSpam;

    // Listener interface
    public interface Listener{
        /**
         * edit is true when the text sent differs from the message the dialog was opened with.
         */
        void onBlockSpam(int position, Boolean edit);
    }

    // Instance with arguments
    public static BlockSpamDialogFragment newInstance(int userId, String message, int position){
        // The values travel in the Bundle so they survive recreation of the fragment; the keys
        // must match the ones read in onCreate.
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        args.putString("message", message);
        args.putInt("position", position);

        BlockSpamDialogFragment fragment = new BlockSpamDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // On create
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
        // Without arguments the ids stay 0 and mMessage stays null.
        if (getArguments() != null){
            // Get arguments
            mUserId = getArguments().getInt("userId");
            mMessage = getArguments().getString("message");
            mPosition = getArguments().getInt("position");
        }
    }

    // Attach
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment takes priority over the host activity; whichever is chosen must
        // implement Listener or this cast throws ClassCastException.
        if (getParentFragment() != null) {
            mListener = (Listener) getParentFragment();
        }else {
            mListener = (Listener) context;
        }
    }

    // On detach
    @Override
    public void onDetach() {
        // Once detached the listener is dropped, and the success callback checks for null before
        // calling it.
        mListener = null;
        super.onDetach();
    }

    // Create view
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_block_spam, container, false);
    }

    // On view created
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_block_spam);
        // Any exception from dismiss is printed and ignored.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        // Copy text and show toast
        toolbar.inflateMenu(R.menu.fragment_options_copy);
        toolbar.setOnMenuItemClickListener(item -> {
            // Only the copy item does anything, but every menu click is reported as handled by
            // returning true.
            if (item.getItemId() == R.id.copyMessage){
                // From activity get clipboard manager
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (manager != null) {
                        // Copy... show toast
                        manager.setPrimaryClip(ClipData.newPlainText("", mMessage));
                        Helper.toast(R.string.toast_message_copied);
                    }
                }
            }
            return true;
        });

        // View's
        mAddToStopList = view.findViewById(R.id.addToStopList);
        mAddToSpam = view.findViewById(R.id.addToSpam);

        // Init text input and set message value
        mText = new TextInput(getActivity(), view.findViewById(R.id.text));
        mText.setValue(mMessage);

        // Block spam
        view.findViewById(R.id.banButton).setOnClickListener(v -> {
            // Show loading
            ProgressDialog dialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));

            // Load
            NetHelper.getUserApi().blockSpam(mUserId,
                    mText.getValue().toString(),
                    mAddToStopList.isChecked() ? 1 : 0,
                    mAddToSpam.isChecked() ? 1 : 0).enqueue(new RetryCallback<>(getActivity(), json -> {
                        // Block
                        Helper.toast(R.string.toast_block_spam);

                        // Call listener with edit param
                        if (mListener != null) {
                            // The request sent the edited text and each checkbox as 1 when ticked
                            // or 0 when not; here edit compares texts, e.g. an original "hi" sent
                            // as "hi!" gives true, and unchanged text gives false.
                            mListener.onBlockSpam(mPosition, !mMessage.equals(mText.getValue().toString()));
                        }

                        // The progress dialog is closed before this fragment; an exception from
                        // either is printed, so a failure on the first call skips the second.
                        try {
                            dialog.dismiss();
                            dismiss();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }));
        });
    }

    /**
     * Falls back to the application context when the fragment has no context, so string lookups
     * still work in late callbacks.
     */
    private Context ctx(){
        return getContext() != null ? getContext() : App.getContext();
    }

    /**
     * DialogFragment builds its dialog with the theme returned here.
     */
    @Override
    public int getTheme(){
        return R.style.MyTheme_App_NoActionBar_Anim;
    }
}
