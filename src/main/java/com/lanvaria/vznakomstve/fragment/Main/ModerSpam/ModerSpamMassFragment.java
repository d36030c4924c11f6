/*
 * A moderator list of frequently repeated messages, loaded in pages from the spam endpoint. A
 * threshold (mCount) is sent with each request, and the parent's toolbar menu lets it be changed.
 * Rows show either a highlighted text message or a photo, plus a count badge. Tapping a row opens
 * a bottom sheet with the row's JSON. Its actions show the profile, copy the text, list recent
 * messages or open the block dialog. The block dialog reports back through onBlockSpam, which
 * either reloads the list or restyles one row.
 */
package com.lanvaria.vznakomstve.fragment.Main.ModerSpam;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.activity.MainActivity;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.BottomSheetDialogFragment;
import com.lanvaria.vznakomstve.fragment.Dialog.ListDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.BlockSpamDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ChatPhotoDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.LastMessagesDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerSpamFragment;
import com.lanvaria.vznakomstve.holder.SpamViewHolder;
import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerSpamMassFragment extends Fragment implements RecyclerTab, ListDialogFragment.Listener, BottomSheetDialogFragment.Listener, BlockSpamDialogFragment.Listener {

    /**
     * Kept so onBlockSpam can find the holder for a position and restyle it in place.
     */
    private RecyclerView recyclerView;
    /**
     * Read each time a page is requested. When the settings list sets a new value, the next reload
     * uses it.
     */
    private Integer mCount = 50000;
    private RecyclerLoaderAdapter mAdapter;

    /**
     * Besides returning the adapter, this replaces the parent toolbar's menu with the settings
     * menu. That happens only when the parent is ModerSpamFragment and has a view. Clearing first
     * means repeated calls do not stack menu items. The adapter is null before onViewCreated.
     */
    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        if (getParentFragment() instanceof ModerSpamFragment && getParentFragment().getView() != null) {
            final Toolbar toolbar = getParentFragment().getView().findViewById(R.id.toolbar);
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.fragment_options_settings);

            toolbar.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.settings:
                        ArrayList<KeyValueItem> items = Helper.getListByRange(25000, 100000, 25000);
                        // The larger range is appended after the smaller one, so the dialog lists
                        // the small values first.
                        items.addAll(Helper.getListByRange(200000, 1000000, 100000));

                        try {
                            ListDialogFragment.newInstance(items, ctx().getString(R.string.list_title_settings), "")
                                    .showNow(getChildFragmentManager(), "list");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                        break;
                }
                // Every menu item counts as handled, even ones the switch ignores.
                return true;
            });
        }
        return mAdapter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_linear, container, false);
    }

    @Override
    public void onListItemSelect(KeyValueItem item, String tag) {
        // The selected value must be an integer string. The tag is not checked, so any list dialog
        // result changes the threshold.
        mCount = Integer.valueOf(item.getValue());
        mAdapter.reload();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The threshold, a page size of 100 and the count already loaded (as offset) are sent. The
        // extra addItems arguments attach the owner record under "user", which bind reads for the
        // badge.
        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), loader -> NetHelper.getUserApi().getSpam(
                mCount,
                100,
                loader.getTotalItemCount()
        ).enqueue(new RecyclerRetryCallback(getActivity(), loader, response ->
                loader.addItems(response, "items", "usersItems", "owner_id", "user")))) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new SpamViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_spam_mass, parent, false));
            }

            @Override
            protected void bind(@NonNull RecyclerView.ViewHolder holder, @NonNull JSONObject json) {
                SpamViewHolder viewHolder = (SpamViewHolder) holder;

                // Type 1 rows carry a photo URL in "data"; all other types are shown as text.
                if (json.optInt("type") == 1) {
                    BindHelper.photo(viewHolder.mPhoto, json, "data", getContext());
                    viewHolder.mPhoto.setOnClickListener(v -> {
                        try {
                            ChatPhotoDialogFragment.newInstance(
                                    json.optString("data")
                            ).showNow(getChildFragmentManager(), "chat-photo");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    });
                    viewHolder.mPhoto.setVisibility(View.VISIBLE);
                    viewHolder.mMessage.setVisibility(View.GONE);
                } else {
                    // Each match of the configured pattern is wrapped in bold and underline, using
                    // capture group 1, so the pattern needs at least one group. For example, a
                    // pattern "(foo)" turns "buy foo now" into "buy <b><u>foo</u></b> now". Emoji
                    // aliases are then turned into characters before the HTML is parsed.
                    String message = json.optString("message").replaceAll(Settings.get().optString("moder_texts_regex"), "<b><u>$1</u></b>");
                    viewHolder.mMessage.setText(Html.fromHtml(EmojiParser.parseToUnicode(message)));
                    viewHolder.mMessage.setVisibility(View.VISIBLE);
                    viewHolder.mPhoto.setVisibility(View.GONE);

                    if (json.optInt("spam") == 1) {
                        viewHolder.mMessage.setTextColor(getResources().getColor(R.color.colorRedText));
                        // Marks rows already flagged as spam with red, struck-through text.
                        viewHolder.mMessage.setPaintFlags(viewHolder.mMessage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        viewHolder.mMessage.setTextColor(getResources().getColor(R.color.colorDarkGrayText));
                        // The strike flag is cleared explicitly because a recycled holder may
                        // still have it from a flagged row.
                        viewHolder.mMessage.setPaintFlags(viewHolder.mMessage.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }

                // Shows the row's count over the owner's spam count, for example "3/12".
                viewHolder.mBadge.setText(json.optString("cnt") + "/" + json.optJSONObject("user").optString("spam"));

                viewHolder.itemView.setOnClickListener(v -> {
                    try {
                        // The position is saved at tap time, so it matches the current adapter
                        // order. It travels in the sheet's data to the block dialog and returns in
                        // onBlockSpam.
                        json.put("position", viewHolder.getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        BottomSheetDialogFragment.newInstance(
                                R.menu.bottom_sheet_spam_mass,
                                json
                        ).showNow(getChildFragmentManager(), "menu");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });
            }
        };

        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onBottomSheetItemClicked(int itemId, int value, JSONObject data) {
        switch (itemId) {
            case R.id.profile:
                if (getActivity() != null) {
                    try {
                        // Shown on the activity's fragment manager, not this fragment's child
                        // manager.
                        ProfileDialogFragment.newInstance(data.optInt("owner_id"))
                                .showNow(getActivity().getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                }
                break;
            case R.id.copyMessage:
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    ClipboardManager clipboardManager = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        // Copies the raw message, before any highlighting or emoji conversion.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", data.optString("message")));
                        Helper.toast(R.string.toast_message_copied);
                    }
                }
                break;
            case R.id.showLastMessages:
                try {
                    LastMessagesDialogFragment.newInstance(data.optInt("owner_id"))
                            .showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
                break;
            case R.id.blockSpam:
                try {
                    // The owner, the text and the saved position go to the dialog; the position
                    // comes back in onBlockSpam.
                    BlockSpamDialogFragment.newInstance(
                            data.optInt("owner_id"),
                            data.optString("message"),
                            data.optInt("position")
                    ).showNow(getChildFragmentManager(), "dialog");
                } catch (Exception e) {
                    Helper.logException(e, true);
                }
                break;
        }
    }

    @Override
    public void onBlockSpam(int position, Boolean edited) {
        // A text edited before the block may match other rows, so the whole list is fetched again.
        if (edited) {
            mAdapter.reload();
        } else {
            // Only a row on screen is restyled now; the item JSON's "spam" is set too, so a rebind
            // keeps the style.
            try {
                // An out-of-range position throws here and is only logged, so the restyle below is
                // still attempted.
                mAdapter.getItems().get(position).put("spam", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null when the row is off screen; that row then gets its style from "spam" at
            // its next bind.
            SpamViewHolder viewHolder = (SpamViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                viewHolder.mMessage.setTextColor(getResources().getColor(R.color.colorRedText));
                viewHolder.mMessage.setPaintFlags(viewHolder.mMessage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Falls back to the application context when the fragment is detached.
     */
    private Context ctx() {
        return (getContext() != null ? getContext() : App.getContext());
    }
}
