/*
 * Shows a paged list of suspected spam messages inside the parent spam screen and lets a moderator
 * mark, dismiss, clear or copy each message or ban its sender. onViewCreated builds a loader
 * adapter that requests pages offset by the number of rows already loaded, and joins each row with
 * its owner's user and info records before binding. A right swipe and the bottom-sheet menu both
 * end in onBottomSheetItemClicked, where each action removes the row locally, shows the shared
 * progress bar and hides it when the server replies. Bans pass through a confirmation whose
 * onConfirm marks the cached owner inactive before the ban request is sent.
 */
package com.lanvaria.vznakomstve.fragment.Main.ModerSpam;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.BottomSheetDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerSpamFragment;
import com.lanvaria.vznakomstve.holder.SpamProbablyViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.vdurmont.emoji.EmojiParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the bottom-sheet menu and the ban confirmation, both of which are
 * opened through this fragment's child fragment manager.
 */
public class ModerSpamProbablyFragment extends Fragment implements RecyclerTab, BottomSheetDialogFragment.Listener, ConfirmDialogFragment.Listener {

    /**
     * One progress bar shared by every per-row request; each request's callback hides it.
     */
    private ProgressBar progressView;
    /**
     * Created in onViewCreated, so getAdapter returns null if it is called before the view exists.
     */
    private RecyclerLoaderAdapter mAdapter;
    private RecyclerView recyclerView;

    /**
     * Besides returning the adapter, each call replaces the parent toolbar's menu with the
     * clear-spam menu and its click handler. This happens only when the parent is a
     * ModerSpamFragment whose view is already created.
     */
    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        if(getParentFragment() instanceof ModerSpamFragment && getParentFragment().getView() != null){
            Toolbar toolbar = getParentFragment().getView().findViewById(R.id.toolbar);
            // Clearing first keeps repeated calls from stacking duplicate menu items.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.fragment_options_clear_spam);
            toolbar.setOnMenuItemClickListener(menuItem -> {
                if(menuItem.getItemId() == R.id.remove) {
                    ProgressDialog progressDialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
                    // Processes all spam on the server, then reloads the list from the first page.
                    // The dismiss is wrapped so that a failure there cannot skip the reload.
                    NetHelper.getUserApi().processAllSpam().enqueue(new RetryCallback<>(getActivity(), response -> {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mAdapter.reload();
                    }));
                }
                return true;
            });
        }
        return mAdapter;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_linear_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = view.findViewById(R.id.progress);

        // The page offset is the count of rows already loaded. For example, after 20 rows the next
        // request passes 20.
        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), adapter -> NetHelper.getUserApi().getSpamTexts(adapter.getTotalItemCount())
                .enqueue(new RecyclerRetryCallback(getActivity(), adapter, response -> adapter.addItems(response, "items", spamItem -> {
                                try {
                                    // usersItems and infoItems are keyed by owner_id as a string,
                                    // and the first element of each array is used. For example,
                                    // owner_id 42 reads usersItems["42"][0]. If the lookup fails,
                                    // the item is still kept, and bind later fails on
                                    // getJSONObject("user") and leaves that row unfilled.
                                    spamItem.put("user", response.getJSONObject("usersItems").getJSONArray(spamItem.getString("owner_id")).getJSONObject(0));
                                    spamItem.put("info", response.getJSONObject("infoItems").getJSONArray(spamItem.getString("owner_id")).getJSONObject(0));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return spamItem;
                           }))
                )) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new SpamProbablyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_spam_probably, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject item) {
                SpamProbablyViewHolder holder = (SpamProbablyViewHolder) viewHolder;
                try {
                    JSONObject owner = item.getJSONObject("user");
                    String country = item.getJSONObject("info").getString("country");
                    String originalText = item.getString("text");
                    // The moderator regex from Settings is made case-insensitive, and group 1 of
                    // each match is wrapped in bold and underline tags. The pattern therefore
                    // needs a capture group; without one, replaceAll throws. For example, "(link)"
                    // turns "my link" into "my <b><u>link</u></b>". An empty setting leaves the
                    // text unchanged.
                    String filteredText = !Settings.get().getString("moder_texts_regex").isEmpty() ? originalText.replaceAll("(?i)" +
                            Settings.get().getString("moder_texts_regex"), "<b><u>$1</u></b>") : originalText;
                    // Emoji aliases become Unicode before HTML parsing, so the inserted tags
                    // render as formatting.
                    holder.mMessage.setText(Html.fromHtml(EmojiParser.parseToUnicode(filteredText)));

                    // Three states: an inactive owner shows red struck-through text, a suspicious
                    // owner gets the scammer colour, and any other owner gets dark gray.
                    if(owner.optInt("active") == 0){
                        holder.mMessage.setTextColor(getResources().getColor(R.color.colorRedText));
                        holder.mMessage.setPaintFlags(holder.mMessage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else {
                        if(owner.optInt("suspicious") == 1){
                            holder.mMessage.setTextColor(getResources().getColor(R.color.colorScammerText));
                        }
                        else {
                            holder.mMessage.setTextColor(getResources().getColor(R.color.colorDarkGrayText));
                        }
                        // Strike-through is cleared explicitly because recycled holders may keep
                        // it from an inactive row.
                        holder.mMessage.setPaintFlags(holder.mMessage.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    // Shows the first name passed through Helper.limit with 6, followed by the
                    // country from the info record in parentheses.
                    holder.mName.setText(Helper.limit(owner.getString("first_name"), 6) + " (" + country + ")");
                    // sex 1 selects the female badge and 2 the male badge. Any other value,
                    // including 0, selects the neutral badge.
                    if(owner.getInt("sex") == 1) {
                        setBackground(holder.mName, R.drawable.shape_badge_female);
                    } else if (owner.getInt("sex") == 2){
                        setBackground(holder.mName, R.drawable.shape_badge_male);
                    } else {
                        setBackground(holder.mName, R.drawable.shape_badge_nosex);
                    }
                    // The owner's own country field is shown here, and the text is cleared when
                    // that field is null so a recycled holder drops its old text.
                    if(!owner.isNull("country")){
                        holder.mInfo.setText(owner.getString("country"));
                    } else {
                        holder.mInfo.setText("");
                    }
                    holder.mSpam.setText(owner.getString("spam"));
                    // A spam count above 5 is shown in red. For example, 6 is red and 5 is gray.
                    if(owner.getInt("spam") > 5){
                        holder.mSpam.setTextColor(getResources().getColor(R.color.colorRedText));
                    } else {
                        holder.mSpam.setTextColor(getResources().getColor(R.color.colorDarkGrayText));
                    }
                    // optInt returns 0 when count is absent, so the badge appears only for
                    // repeated messages, for example a count of 3.
                    if(item.optInt("count") > 1){
                        holder.mBadge.setText(item.optString("count"));
                        holder.mBadge.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.mBadge.setVisibility(View.GONE);
                    }
                    holder.itemView.setOnClickListener((v) -> {
                        try {
                            // The position is read at click time, not bind time, so the menu
                            // handlers remove the row where it currently sits.
                            item.put("position", holder.getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            BottomSheetDialogFragment.newInstance(R.menu.bottom_sheet_spam_probably, item, 3).showNow(getChildFragmentManager(), "menu");
                        } catch (Exception ex) {
                            Helper.logException(ex, true);
                        }
                    });
                    // The long-press ban is only attached for active owners; other rows get no
                    // long-press listener, so a recycled holder keeps none from an earlier bind.
                    if(owner.optInt("active") == 1) {
                        holder.itemView.setOnLongClickListener((v) -> {
                            if (getActivity() != null) {
                                ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), item);
                            }
                            return true;
                        });
                    } else {
                        holder.itemView.setOnLongClickListener(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Uses setBackgroundDrawable below Jelly Bean, where setBackground is unavailable.
            private void setBackground(View view, int drawable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(ContextCompat.getDrawable(ctx(), drawable));
                } else {
                    view.setBackground(ContextCompat.getDrawable(ctx(), drawable));
                }
            }
        };
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setAdapter(mAdapter);
        // Only a right swipe is enabled, and dragging is refused through onMove returning false.
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(0, ItemTouchHelper.RIGHT);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe is handled as the "spam" menu choice. The position is stored on the item
                // first, the same way a click does it.
                JSONObject item = mAdapter.getItems().get(viewHolder.getAdapterPosition());
                try {
                    item.put("position", viewHolder.getAdapterPosition());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                onBottomSheetItemClicked(R.id.spam, viewHolder.getAdapterPosition(), item);
            }
        }).attachToRecyclerView(recyclerView);
    }

    @Override
    public void onBottomSheetItemClicked(int id, int position, @Nullable JSONObject item) {
        // Every removal case relies on item carrying "position", which the click or swipe handler
        // stored. optInt falls back to 0 when it is absent.
        switch (id){
            case R.id.profile:
                if (getActivity() != null) {
                    try {
                        // The profile dialog is opened on the activity's fragment manager, keyed
                        // by owner_id.
                        ProfileDialogFragment.newInstance(item.optInt("owner_id")).showNow(getActivity().getSupportFragmentManager(), "dialog");
                    } catch (Exception ex) {
                        Helper.logException(ex, true);
                    }
                }
                break;
            case R.id.ban:
                if (getActivity() != null) {
                    ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), item);
                }
                break;
            case R.id.spam:
                // Only this case checks mAdapter and item for null; the remove and ham cases
                // dereference both directly.
                if(mAdapter != null && item != null) {
                    // The row is removed before the request is sent. The request carries the
                    // message's own "id", not the owner_id.
                    mAdapter.remove(item.optInt("position"));
                    progressView.setVisibility(View.VISIBLE);
                    NetHelper.getUserApi().setSpam(item.optInt("id")).enqueue(new RetryCallback<>(getActivity(), response -> progressView.setVisibility(View.GONE)));
                }
                break;
            case R.id.remove:
                // Same removal pattern as the spam case, but the request is sent to removeSpam.
                mAdapter.remove(item.optInt("position"));
                progressView.setVisibility(View.VISIBLE);
                NetHelper.getUserApi().removeSpam(item.optInt("id")).enqueue(new RetryCallback<>(getActivity(), response -> progressView.setVisibility(View.GONE)));
                break;
            case R.id.ham:
                // Same removal pattern, and the message is reported as not spam.
                mAdapter.remove(item.optInt("position"));
                progressView.setVisibility(View.VISIBLE);
                NetHelper.getUserApi().setNotSpam(item.optInt("id")).enqueue(new RetryCallback<>(getActivity(), response -> progressView.setVisibility(View.GONE)));
                break;
            case R.id.copyMessage:
                MainActivity activity = (MainActivity) getActivity();
                if(activity != null) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // Copies the raw message text, before regex highlighting and emoji
                        // parsing, with an empty clip label.
                        ClipData clip = ClipData.newPlainText("", item.optString("text"));
                        clipboard.setPrimaryClip(clip);
                        Helper.toast(R.string.toast_message_copied);
                    }
                }
                break;
        }
    }

    @Override
    public void onConfirm(@Nullable JSONObject extra, String action) {
        // Only the "ban-user" action is handled; any other action string is ignored.
        switch (action){
            case "ban-user":
                try {
                    // Marking the cached user inactive makes the next bind show the text struck
                    // through in red without a reload. The row is found by the id of the item
                    // passed to the ban confirmation, as rows may have moved since the long press.
                    int position = mAdapter.indexOf("id", extra.optLong("id"));
                    // indexOf returns a negative value when the row is gone, and the update is
                    // then skipped.
                    if (position >= 0) mAdapter.getItems().get(position).getJSONObject("user").put("active", 0);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressView.setVisibility(View.VISIBLE);
                // The ban targets owner_id from the confirmation's extra object. The callback
                // hides the progress bar that was shown just before the call.
                ActionHelper.banUserAction(getActivity(), extra.optInt("owner_id"), () -> progressView.setVisibility(View.GONE));
                break;
        }
    }

    /**
     * Falls back to the application context when the fragment is detached, so string and drawable
     * lookups still work.
     */
    private Context ctx(){
        return getContext() != null ? getContext() : App.getContext();
    }
}
