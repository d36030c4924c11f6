/*
 * Runs a full-screen chat with one other user inside a dialog fragment. It reads that user's JSON
 * from the arguments, pages messages from the server into a loader adapter, and sends text, photos
 * and gifts. Live updates come through an event receiver that is registered in onViewCreated and
 * released in onDestroyView; it prepends incoming messages, marks rows as read and shows a typing
 * banner driven by timers. Sending and uploading disable the input controls while their request
 * runs. Child dialogs report back through the two listener methods: captcha answers re-enter
 * sendMessage, and confirm tags select the action in onConfirm.
 */
package com.lanvaria.vznakomstve.fragment.Main.Dialog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.AlertDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.PageDialogFragment;
import com.lanvaria.vznakomstve.holder.MessagesViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.lanvaria.vznakomstve.utils.input.ChatTextEdit;
import com.squareup.picasso.Picasso;
import com.vdurmont.emoji.EmojiParser;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;

import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Implements both listener interfaces so that the captcha and confirm dialogs, shown on the child
 * fragment manager, can hand their results back to this fragment.
 */
public class MessagesDialogFragment
        extends DialogFragment
        implements ChatCaptchaDialogFragment.Listener, ConfirmDialogFragment.Listener {

    private Toolbar mToolbar;
    private ChatTextEdit mMessageInput;
    private View mProgress;
    private View mSendButton;
    private View mSendPhotoButton;
    /**
     * Receiver returned by Helper.onEvent, kept so that onDestroyView can pass the same instance
     * to Helper.unEvent.
     */
    private BroadcastReceiver mEvent;
    /**
     * Holds the messages newest first: incoming ones are prepended at position 0, scrolling to 0
     * shows the latest, and onResume treats item 0 as the last message.
     */
    private RecyclerLoaderAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Throttle flag for outgoing typing notices; true lets the next non-empty text change send
     * one, after which it stays false until sendTypeTimer sets it back ten seconds later.
     */
    private boolean isNeedSendTyping = true;
    /**
     * Hides the partner's typing banner; on each typing event the old timer is cancelled and
     * replaced, so the banner stays up ten seconds after the latest event.
     */
    private Timer showTypeTimer;
    /**
     * Restores isNeedSendTyping after ten seconds; onDestroy cancels it.
     */
    private Timer sendTypeTimer;
    /**
     * True until the first page of messages arrives, so only that page triggers readLastMessage.
     */
    private boolean mFirstLoad = true;

    /**
     * Chat partner's id, read from the "id" key of the argument JSON; optInt leaves it 0 when the
     * key is absent.
     */
    private int mUserId;

    /**
     * Request code handed to the permission checks; onRequestPermissionsResult calls uploadPhoto
     * again when it comes back granted.
     */
    private static final int REQUEST_ACCESS_TO_EXTERNAL_STORAGE = 2;
    /**
     * Request code for the image chooser; onActivityResult acts on this code only.
     */
    private static final int UPLOAD_PHOTO = 1;
    /**
     * Key of the last "message" event handled; only this single most recent key is compared.
     */
    private String mLastMessageKey = "";

    /**
     * Stores the JSON as a string because a Bundle cannot hold a JSONObject; onViewCreated parses
     * it back.
     */
    public static MessagesDialogFragment newInstance (JSONObject json) {
        Bundle arguments = new Bundle();
        arguments.putString("json", json.toString());
        MessagesDialogFragment fragment = new MessagesDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL keeps a plain dialog frame; the theme given here is superseded by getTheme
        // below, which DialogFragment reads when it builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
    }

    @Override
    public void onResume() {
        super.onResume();

        // read last message
        if (mAdapter != null && !mAdapter.getItems().isEmpty()) {
            readLastMessage(mAdapter.getItems().get(0));
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.dialog_messages, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // interstitial ad
        MainActivity activity = (MainActivity) getActivity();
        // The cast requires MainActivity as host; the null check covers a fragment that is already
        // detached.
        if (activity != null) {
            activity.interstitialAd(1);
        }
    }

    /**
     * Fills the toolbar title and subtitle from the partner's JSON through BindHelper, then builds
     * the typing banner text by putting the partner's name into the string resource.
     */
    private void updateUserData(JSONObject jsonObject) {
        String name = BindHelper.getName(jsonObject);
        mToolbar.setTitle(name);
        mToolbar.setSubtitle(BindHelper.getInfo(jsonObject, ctx()));
        mToolbar.setSubtitleTextAppearance(getActivity(), R.style.MyStyleChatSubtitle);

        // getView is null if this runs before the view exists; the toolbar lines above need
        // mToolbar to be set already.
        if ( getView() != null ) {
            ((TextView)getView().findViewById(R.id.typing)).setText(ctx().getString(R.string.user_typing_message, name));
        }
    }

    /**
     * Wires the screen in order: toolbar and menu, the input with typing notices and the emoji
     * keyboard, the paged message adapter, the live event receiver, then the send buttons. mUserId
     * is set from the arguments first, because the adapter's loader and every listener read it.
     */
    public void onViewCreated (final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(v -> {
            try {
                // dismiss commits a fragment transaction, which throws once state is saved; the
                // exception is only printed.
                dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        if ( getArguments() != null ) {
            try {
                // A missing or malformed argument only prints the exception, which leaves mUserId
                // at 0 and the toolbar empty.
                JSONObject jsonObject = new JSONObject(getArguments().getString("json"));
                mUserId = jsonObject.optInt("id");

                updateUserData(jsonObject);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        mToolbar.inflateMenu(R.menu.fragment_options_messages);
        // The listener returns true for every item, so each click counts as handled, even for ids
        // the switch does not list.
        mToolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.goToProfile:
                    if ( getActivity() != null ) {
                        DialogFragment profileDialog = (DialogFragment) getActivity().getSupportFragmentManager()
                                .findFragmentByTag("profile");

                        // An open dialog under the "profile" tag is dismissed first, so that
                        // showNow can reuse the tag for a fresh instance showing this user.
                        if (profileDialog != null) {
                            try {
                                profileDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        try {
                            // Shown on the activity's fragment manager rather than the child
                            // manager, so the profile is not nested inside this chat dialog.
                            ProfileDialogFragment.newInstance(mUserId).showNow(getActivity().getSupportFragmentManager(), "profile");
                        } catch (Exception ex) {
                            Helper.logException(ex, true);
                        }
                    }
                    break;
                case R.id.addToFavorites:
                    if ( getActivity() != null ) {
                        // The confirm goes to the child manager; onConfirm handles the
                        // "add-to-favorites" and "add-to-blacklist" tags by calling the matching
                        // ActionHelper action with mUserId.
                        ActionHelper.addToFavoritesConfirm(getActivity(), getChildFragmentManager());
                    }
                    break;
                case R.id.addToBlackList:
                    if ( getActivity() != null ) {
                        ActionHelper.addToBlacklistConfirm(getActivity(), getChildFragmentManager());
                    }
                    break;
                case R.id.sendComplaint:
                    try {
                        UserComplaintDialogFragment.newInstance(mUserId).showNow(getChildFragmentManager(), "user-complaint");
                    } catch (Exception ex) {
                        Helper.logException(ex, true);
                    }
                    break;
                case R.id.openChatFilter:
                    filter();
                    break;
                case R.id.openRules:
                    try {
                        PageDialogFragment.openPage(this ,"rules");
                    } catch (Exception ex) {
                        Helper.logException(ex, true);
                    }
                    break;
                case R.id.removeChat:

                    // show confirm dialog
                    try {
                        // "remove-chat" is the tag onConfirm switches on; "confirm" is only the
                        // fragment tag.
                        ConfirmDialogFragment
                                .newInstance(ctx().getString(R.string.confirm_remove_chat), "remove-chat")
                                .showNow(getChildFragmentManager(), "confirm");
                    } catch (Exception ex) {
                        Helper.logException(ex, true);
                    }
                    break;
            }
            return true;
        });

        mProgress = view.findViewById(R.id.progress);
        mSendButton = view.findViewById(R.id.send);
        mSendPhotoButton = view.findViewById(R.id.sendPhoto);
        View sendGiftButton = view.findViewById(R.id.sendGift);

        mMessageInput = view.findViewById(R.id.input);
        // Wraps long text onto up to six visible lines instead of scrolling sideways.
        mMessageInput.setHorizontallyScrolling(false);
        mMessageInput.setMaxLines(6);

        mMessageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends at most one typing notice per ten-second window, and never for empty text.
                // Example: keystrokes at 0 s, 3 s and 11 s send notices at 0 s and 11 s only,
                // because the timer started at 0 s sets the flag back at 10 s.
                if (isNeedSendTyping && s.length() > 0) {
                    // The response is ignored; the empty lambda only fills the callback.
                    NetHelper.getUserApi().setTyping(mUserId).enqueue(new RetryCallback<>(getActivity(), response -> { }));

                    // 10 seconds do not send
                    isNeedSendTyping = false;
                    // Each window starts its own Timer, and only the newest one is kept in the
                    // field.
                    sendTypeTimer = new Timer();
                    sendTypeTimer.schedule(new TimerTask() {
                        @Override public void run() {
                            isNeedSendTyping = true;
                        }
                    }, 10 * 1000);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Returning true for every action stops the IME's default handling; only IME_ACTION_SEND
        // sends, with empty captcha fields.
        mMessageInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage("", "");
            }
            return true;
        });

        // emoji keyboard toggle
        EmojIconActions emoIcon = new EmojIconActions(
                getActivity(),
                view.findViewById(R.id.root),
                mMessageInput,
                view.findViewById(R.id.smiles))
        {
            @Override
            public void onFocusChange(View editTextView, boolean hasFocus) {
                // Keeps the library's focus handling through super and adds the delayed scroll to
                // the newest message when the input gains focus.
                super.onFocusChange(editTextView, hasFocus);

                // scroll recycler view to the first position
                if (hasFocus) {
                    // The 400 ms delay lets the keyboard or emoji panel finish resizing the layout
                    // before scrolling to the newest message. This is a one-shot Timer on a
                    // background thread, which hands the scroll to the UI thread.
                    Timer scrollTimer = new Timer();
                    scrollTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // mRecyclerView is assigned later in onViewCreated; if the task
                                // runs while it is still null, the NullPointerException is caught
                                // and printed.
                                mRecyclerView.post(() -> mRecyclerView.smoothScrollToPosition(0));
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 400);
                }
            }
        };

        emoIcon.ShowEmojIcon();

        // The loader lambda requests the next page, using the adapter's total item count as the
        // offset argument, and hands the response to the adapter together with the JSON keys to
        // read.
        mAdapter = new RecyclerLoaderAdapter(
                view.findViewById(R.id.swipeRefresh),
                adapter -> NetHelper.getUserApi().getMessages(mUserId, adapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), adapter, response -> {
                            // addItems receives both arrays plus the "owner_id" and "user" keys;
                            // bind later reads each row's "user" object for the avatar.
                            adapter.addItems(response, "messagesItems", "messagesUsersItems", "owner_id", "user");

                            // first load read last message
                            if ( mFirstLoad ) {
                                // Element 0 of the first page is the message that readLastMessage
                                // checks; once the flag is cleared, later pages skip this.
                                readLastMessage(response.getJSONArray("messagesItems").getJSONObject(0));

                                mFirstLoad = false;
                            }
                        }))
        )
        {
            // Type 4 marks messages sent by the logged-in user. The other codes used below are 0
            // for the empty view, 1 for start progress, 2 for more-progress and 3 for partner
            // messages.
            private final static int VIEW_ITEM_OWNER = 4;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType) {
                if (viewType == 1) {
                    return getStartProgressViewHolder(viewGroup);
                }
                else if (viewType == 2) {
                    return getMoreProgressViewHolder(viewGroup);
                }
                else if (viewType == 0) {
                    return getEmptyViewHolder(viewGroup);
                }
                else if (viewType == VIEW_ITEM_OWNER) {
                    return new MessagesViewHolder(
                            LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_message_owner, viewGroup, false));
                }
                return getItemViewHolder(viewGroup);
            }

            @Override
            public int getItemViewType(int position) {
                if (dataset.get(position) != null) {
                    if ( dataset.get(position).optInt("owner_id") == Settings.getUserData().optInt("id") ) {
                        return VIEW_ITEM_OWNER;
                    }
                    return 3;
                } else if ( isLoading() ) {
                    return (getItemCount() == 1) ? 1 : 2;
                } else {
                    return 0;
                }
            }

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup viewGroup) {
                return new MessagesViewHolder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_message_user, viewGroup, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject jsonObject) {
                final MessagesViewHolder holder = (MessagesViewHolder) viewHolder;

                try {
                    if ( jsonObject.getInt("type") == 1 ) {
                        // picasso singleton
                        try { Picasso.get(); } catch (Exception ignore) {
                            Picasso picasso = new Picasso.Builder(ctx()).build();
                            Picasso.setSingletonInstance(picasso);
                        }

                        // blur photo and show it
                        Picasso.get()
                                .load(Settings.proxyPhoto(jsonObject.optString("data")))
                                .transform(new BlurTransformation(ctx(), 80, 1))
                                .into(holder.mPhoto);

                        holder.mPhoto.setVisibility(View.VISIBLE);

                        // open photo on click
                        holder.mMessageBox.setOnClickListener(v -> {
                            try {
                                // The click opens the full photo from the raw "data" value, not
                                // from the proxied URL.
                                ChatPhotoDialogFragment.newInstance(jsonObject.optString("data"))
                                        .showNow(getChildFragmentManager(), "chat-photo");
                            } catch (Exception ex) {
                                Helper.logException(ex, true);
                            }
                        });

                        holder.mMessage.setVisibility(View.GONE);
                    } else {
                        // show message
                        try {
                            // Stored text holds emoji aliases, since sendMessage converts with
                            // parseToAliases, so parseToUnicode turns them back before the HTML is
                            // rendered.
                            holder.mMessage.setText(Html.fromHtml(EmojiParser.parseToUnicode(jsonObject.getString("message"))));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        holder.mMessage.setVisibility(View.VISIBLE);
                        holder.mPhoto.setVisibility(View.GONE);

                        // copy message to clipboard on click
                        holder.mMessageBox.setOnClickListener(v -> {
                            MainActivity activity = (MainActivity) getActivity();
                            if ( activity != null ) {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                if ( clipboard != null ) {
                                    // Copies the raw stored message, which keeps the aliases and
                                    // markup rather than the rendered text.
                                    clipboard.setPrimaryClip(ClipData.newPlainText("", jsonObject.optString("message")));
                                    Helper.toast(R.string.toast_message_copied);
                                }
                            }
                        });
                    }

                    // show confirm dialog for remove message on long click
                    holder.mMessageBox.setOnLongClickListener(v -> {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            try {
                                // The message JSON goes along as extra so that onConfirm can read
                                // its "id".
                                ConfirmDialogFragment
                                        .newInstance(ctx().getString(R.string.confirm_remove_message), "remove-message", jsonObject)
                                        .showNow(getChildFragmentManager(), "confirm");
                            } catch (Exception ex) {
                                Helper.logException(ex, true);
                            }
                        }
                        return true;
                    });

                    // BindHelper writes the row's "datetime" into mDatetime, using the datetime
                    // string resource.
                    BindHelper.datetime(holder.mDatetime, jsonObject.optString("datetime"), ctx().getString(R.string.datetime));

                    // owner
                    if (holder.mReaded != null && holder.mSended != null) {
                        // Both mark views exist only on rows that found them, which the "owner"
                        // comment ties to the owner layout; readed 1 shows the read mark, and any
                        // other value shows the sent mark.
                        if (getContext() != null) {
                            if (jsonObject.getInt("readed") == 1) {
                                holder.mReaded.setVisibility(View.VISIBLE);
                                holder.mSended.setVisibility(View.GONE);
                            } else {
                                holder.mReaded.setVisibility(View.GONE);
                                holder.mSended.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Avatars are set only on partner messages, from the row's "user" object.
                    if (jsonObject.getInt("owner_id") != Settings.getUserData().optInt("id")) {
                        BindHelper.smallUserAvatar(holder.mAvatar, jsonObject.getJSONObject("user"), getActivity());
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };

        mRecyclerView = view.findViewById(R.id.recycler);
        mRecyclerView.setAdapter(mAdapter);

        // Stays registered until onDestroyView. The "message" case calls getJSONObject and getInt
        // outside any try, so the callback type Helper.onEvent takes must declare JSONException.
        mEvent = Helper.onEvent(getActivity(), (key, jsonObject) -> {
            switch (key) {
                case "message":
                    Log.d("My", jsonObject.optString("key"));

                    // prevent duplicating
                    if ( !jsonObject.optString("key").equals(mLastMessageKey) ) {
                        // The key is stored before the chat check, so events for other chats also
                        // become the last key seen.
                        mLastMessageKey = jsonObject.optString("key");

                        // add new message in list
                        JSONObject newMessage = jsonObject.getJSONObject("message");
                        // A message belongs to this chat when the partner is its recipient
                        // (user_id) or its sender (owner_id); anything else is ignored.
                        if (mUserId == newMessage.getInt("user_id") || mUserId == newMessage.getInt("owner_id")) {
                            mAdapter.prependItem(
                                    newMessage,
                                    item -> item.put("user", jsonObject.getJSONObject("user"))
                            );

                            // scroll to the first position
                            try {
                                mRecyclerView.smoothScrollToPosition(0);
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }

                            // message from the chat partner
                            if (mUserId == newMessage.getInt("owner_id")) {
                                // hide type view
                                view.findViewById(R.id.typing).setVisibility(View.INVISIBLE);

                                // set read
                                setMessagesAsReaded();
                            }
                        }
                    }
                    break;
                case "read-messages":
                    // When this partner reads the chat, every loaded non-null row gets readed 1
                    // locally and the whole list redraws, so owner rows switch to the read mark
                    // without a reload.
                    if (mUserId == jsonObject.getInt("user_id")) {
                        List<JSONObject> messages = mAdapter.getItems();
                        for (JSONObject item : messages) {
                            if (item != null) {
                                item.put("readed", 1);
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case "typing-message":
                    // Any Exception or OutOfMemoryError here, such as one from starting a Timer's
                    // thread, is only printed.
                    try {
                        if (mUserId == jsonObject.getInt("user_id")) {
                            // show type view
                            view.findViewById(R.id.typing).setVisibility(View.VISIBLE);

                            // cancel old timer
                            if (showTypeTimer != null) {
                                showTypeTimer.cancel();
                            }

                            // hide after 10 seconds
                            showTypeTimer =  new Timer();
                            showTypeTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's thread, so the hide is posted to the UI
                                    // thread; if the fragment is detached by then, nothing
                                    // happens.
                                    MainActivity activity = (MainActivity) getActivity();
                                    if ( activity != null ) {
                                        activity.runOnUiThread(() -> view.findViewById(R.id.typing).setVisibility(View.INVISIBLE));
                                    }
                                }
                            }, 10 * 1000);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                    break;
            }
        });

        // The send button passes empty captcha id and value, as the IME send action does.
        mSendButton.setOnClickListener(v -> sendMessage("", ""));

        mSendPhotoButton.setOnClickListener(v -> uploadPhoto());

        sendGiftButton.setOnClickListener(v -> {
            try {
                SendGiftDialogFragment.newInstance(mUserId).showNow(getChildFragmentManager(), "send-gift");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * On TIRAMISU and later only READ_MEDIA_IMAGES is checked; earlier versions need both storage
     * permissions. When the checks pass, a chooser for any image type opens with UPLOAD_PHOTO.
     * When they fail, nothing opens here, and a later grant that reaches
     * onRequestPermissionsResult calls this method again.
     */
    private void uploadPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if ( getActivity() != null ) {
                if (ActionHelper.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES, R.string.access_to_external_storage, REQUEST_ACCESS_TO_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, ctx().getString(R.string.title_select_photo)), UPLOAD_PHOTO);
                }
            }
        } else {
            if ( getActivity() != null ) {
                // && short-circuits, so the write check runs only after the read check passes;
                // both use the same request code.
                if (ActionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, R.string.access_to_external_storage, REQUEST_ACCESS_TO_EXTERNAL_STORAGE) &&
                        ActionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, REQUEST_ACCESS_TO_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, ctx().getString(R.string.title_select_photo)), UPLOAD_PHOTO);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ( requestCode == REQUEST_ACCESS_TO_EXTERNAL_STORAGE ){
            // Only grantResults[0] decides, so for a request with several permissions the first
            // result alone counts; an empty or denied result shows a generic error toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadPhoto();
            } else {
                Helper.toast(R.string.something_went_wrong);
            }
        }
    }

    @Override
    public void onConfirm  (JSONObject extra, String tag) {
        switch ( tag ) {
            case "add-to-favorites":
                ActionHelper.addToFavoritesAction(getActivity(), mUserId);
                break;
            case "add-to-blacklist":
                ActionHelper.addToBlacklistAction(getActivity(), mUserId);
                break;
            case "remove-message":
                if ( getActivity() != null ) {
                    // The progress dialog stays until the response callback dismisses it.
                    ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_deleting));
                    // "id" is the server message id; the row is found by it when the answer
                    // arrives, since new messages may have shifted the list.
                    NetHelper.getUserApi().removeMessage(extra.optLong("id")).enqueue(new RetryCallback<>(getActivity(), response -> {
                        // hide progress dialog
                        try {
                            progress.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // remove item
                        mAdapter.remove(mAdapter.indexOf("id", extra.optLong("id")));

                        // toast
                        Helper.toast(R.string.toast_message_deleted);
                    }));
                }
                break;
            case "remove-chat":
                if ( getActivity() != null ) {
                    ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_deleting));
                    // Removes the whole conversation with mUserId, then closes this dialog once
                    // the server answers.
                    NetHelper.getUserApi().removeChat(mUserId).enqueue(new RetryCallback<>(getActivity(), response -> {
                        // hide progress dialog
                        try {
                            progress.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // toast
                        Helper.toast(R.string.toast_chat_deleted);

                        // reload all chats
                        Helper.doEvent(getActivity(), "reload-contacts", new JSONObject());

                        // close dialog
                        try {
                            dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }));
                }
                break;
        }
    }

    /**
     * Opens the chat filter dialog on the child manager; a failure to show it is logged through
     * Helper.logException.
     */
    private void filter() {
        try {
            ChatFilterDialogFragment.newInstance().showNow(getChildFragmentManager(), "filter");
        } catch (Exception ex) {
            Helper.logException(ex, true);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == UPLOAD_PHOTO ) {
            if ( resultCode == Activity.RESULT_OK ) {
                try {
                    Uri selectedImage = data.getData();
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if ( mainActivity != null && selectedImage != null ) {

                        InputStream inputStream = mainActivity.getContentResolver().openInputStream(selectedImage);
                        RequestBody requestBody = Helper.getRequestBodyFromInputStream(inputStream);

                        ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_uploading));

                        // Disables input while uploading, just as sendMessage does, so that no
                        // send starts in parallel.
                        mProgress.setVisibility(View.VISIBLE);
                        mMessageInput.setEnabled(false);
                        mSendButton.setEnabled(false);
                        mSendPhotoButton.setEnabled(false);

                        // send files on the server
                        NetHelper.getUploadApi().sendPhoto(
                                MultipartBody.Part.createFormData("user_id", Integer.toString(mUserId)),
                                MultipartBody.Part.createFormData("file", "photo.jpg", requestBody)).enqueue(new RetryCallback<JSONObject>(getActivity(), response -> {

                            // hide progress dialog
                            try {
                                progress.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // show alert dialog
                            if (response.getBoolean("error")) {
                                try {
                                    AlertDialogFragment.newInstance(response.getString("msg")).showNow(getChildFragmentManager(), "alert");
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        }) {
                            @Override
                            protected void onDone(Call<JSONObject> call) {
                                mProgress.setVisibility(View.INVISIBLE);
                                mMessageInput.setEnabled(true);
                                mSendButton.setEnabled(true);
                                mSendPhotoButton.setEnabled(true);
                            }

                            @Override
                            protected void onRetry() {
                                mProgress.setVisibility(View.VISIBLE);
                                mMessageInput.setEnabled(false);
                                mSendButton.setEnabled(false);
                                mSendPhotoButton.setEnabled(false);
                            }
                        });
                    }
                } catch (Exception ex){
                    Helper.toast(R.string.something_went_wrong);
                }
            }
        }
    }

    /**
     * Unregisters the receiver here because its handlers reach into the view through
     * view.findViewById, and that view is gone after this point.
     */
    public void onDestroyView() {
        super.onDestroyView();

        Helper.unEvent(getActivity(), mEvent);
    }

    /**
     * Converts emoji to aliases before sending; an empty input does nothing. While the request
     * runs the controls stay disabled, and the input is cleared only when the response has a
     * "success" key. A "captcha" response opens the captcha dialog, whose answer comes back
     * through onChatCaptcha; an "error" response shows its "msg". When showNow fails, plain alert
     * dialogs are used instead, and a toast when there is no activity.
     */
    private void sendMessage (String captchaId, String captchaValue) {
        String message = EmojiParser.parseToAliases(mMessageInput.getText().toString());

        if ( !message.equals("") ){
            mProgress.setVisibility(View.VISIBLE);
            mMessageInput.setEnabled(false);
            mSendButton.setEnabled(false);
            mSendPhotoButton.setEnabled(false);

            NetHelper.getUserApi().addMessage(mUserId, message, 1, captchaId, captchaValue).enqueue(new RetryCallback<JSONObject>(getActivity(), response -> {
                if ( response.has("success") ) {
                    // clear text
                    mMessageInput.setText("");
                }
                else if ( response.has("captcha") ) {
                    try {
                        ChatCaptchaDialogFragment.newInstance(response.optString("id"), response.optString("image"))
                                .showNow(getChildFragmentManager(), "chat-captcha");
                    } catch (Exception ex) {
                        if ( getActivity() != null ) {
                            // The fallback dialog gets this fragment as its listener, so its
                            // answer also comes back through onChatCaptcha.
                            ChatCaptchaDialogFragment.getAlertDialog(getActivity(),
                                    response.optString("id"), response.optString("image"), this).show();
                        } else {
                            Helper.toast(R.string.something_went_wrong);
                        }
                    }
                }
                else if ( response.getBoolean("error") ) {
                    try {
                        AlertDialogFragment.newInstance(response.getString("msg")).showNow(getChildFragmentManager(), "alert");
                    } catch (Exception ex) {
                        if ( getActivity() != null ) {
                            AlertDialogFragment.getAlertDialog(getActivity(), response.getString("msg")).show();
                        } else {
                            Helper.toast(response.getString("msg"), Toast.LENGTH_LONG);
                        }
                    }
                }
            }) {
                @Override
                protected void onDone(Call<JSONObject> call) {
                    mProgress.setVisibility(View.INVISIBLE);
                    mMessageInput.setEnabled(true);
                    mSendButton.setEnabled(true);
                    mSendPhotoButton.setEnabled(true);
                }

                @Override
                protected void onRetry() {
                    mProgress.setVisibility(View.VISIBLE);
                    mMessageInput.setEnabled(false);
                    mSendButton.setEnabled(false);
                    mSendPhotoButton.setEnabled(false);
                }
            });
        }
    }

    @Override
    public void onChatCaptcha(String captchaId, String captchaValue) {
        // Sends the current input text again with the captcha answer; the text is re-read, so any
        // edit made in the meantime is what gets sent.
        sendMessage(captchaId, captchaValue);
    }

    /**
     * Marks the chat read only when the given message came from the partner and is still unread.
     * Example: owner_id equal to mUserId with readed 0 calls setMessagesAsReaded; readed 1, or
     * one's own message, sends nothing.
     */
    private void readLastMessage(JSONObject message) {
        if ( message != null ) {
            if (message.optInt("owner_id") == mUserId && message.optInt("readed") == 0) {
                setMessagesAsReaded();
            }
        }
    }

    private void setMessagesAsReaded() {
        // Skips the request while the app is in the background, so messages that arrive then stay
        // unread until onResume checks item 0 again.
        if ( !App.isAppInBackground() ) {
            NetHelper.getUserApi().setReaded(mUserId).enqueue(new RetryCallback<>(getActivity(), response -> { }));
        }
    }

    @Override
    public void onDestroy() {
        if (showTypeTimer != null) {
            showTypeTimer.cancel();
        }

        if (sendTypeTimer != null) {
            sendTypeTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Falls back to the application context when detached, so string lookups in late callbacks
     * still have a context.
     */
    private Context ctx() {
        if ( getContext() != null ) {
            return getContext();
        }
        return App.getContext();
    }

    /**
     * DialogFragment reads this when it builds the dialog, so this animated style is the theme
     * applied.
     */
    public int getTheme() {
        return R.style.MyTheme_App_NoActionBar_Anim;
    }
}
