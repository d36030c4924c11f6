/*
 * Lists users flagged for moderation, page by page, and lets a moderator ban any of them after
 * confirming. onViewCreated creates a RecyclerLoaderAdapter whose loader calls getModeration and
 * appends the "items" of each reply, and whose bind fills a row and sets up its two buttons. The
 * ban button saves the row's current adapter position into the item and opens a confirm dialog
 * through ActionHelper. The answer comes back in onConfirm, which shows that row's spinner and
 * starts the ban. On success the row is removed from the adapter.
 */
package com.lanvaria.vznakomstve.fragment.Main.ModerUsers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.LastMessagesDialogFragment;
import com.lanvaria.vznakomstve.holder.ModerUsersModerationViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerUsersModerationFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Assigned in onViewCreated; onConfirm and getAdapter read it, and it is null before the view
     * exists.
     */
    private RecyclerLoaderAdapter adapter;
    private RecyclerView recyclerView;

    public ModerUsersModerationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recycler_grid has to provide the swipeRefresh and recycler views used by onViewCreated.
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // getModeration receives the adapter's total item count, so every later load reports how
        // many rows are already shown. The retry callback then passes the reply's "items" array to
        // addItems.
        this.adapter = new RecyclerLoaderAdapter(
                v.findViewById(R.id.swipeRefresh),
                adapter -> NetHelper.getUserApi()
                        .getModeration(adapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), adapter, object -> adapter.addItems(object, "items"))),
                false
        ) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerUsersModerationViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_moder_users_moderation, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, final JSONObject item) {

                final ModerUsersModerationViewHolder h = (ModerUsersModerationViewHolder) holder;

                BindHelper.userData(getActivity(), h, item);

                // Going through ctx() keeps the datetime format lookup working when getContext()
                // would be null.
                BindHelper.datetime(h.mDatetime, item.optString("last_activity"), ctx().getString(R.string.datetime));

                // Shows the raw "banned_photos" value as text; a missing key gives an empty string
                // from optString.
                h.mBannedPhotos.setText(item.optString("banned_photos"));

                // Resets the spinner for recycled holders that onConfirm may have left visible.
                h.mProgress.setVisibility(View.GONE);

                h.mShowLastMessagesButton.setOnClickListener(v -> {
                    try {
                        // showNow commits immediately and can throw if the fragment state is
                        // already saved; the exception is logged rather than ending the click
                        // handler.
                        LastMessagesDialogFragment.newInstance(item.optInt("id")).showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                h.mBanUserButton.setOnClickListener(v -> {

                    try {
                        // Position is captured at click time, because the binding position may
                        // have shifted since. onConfirm reads it back to find the holder whose
                        // spinner it shows.
                        item.put("position", h.getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Skips the dialog when the fragment is no longer attached to an activity at
                    // click time.
                    if (getActivity() != null) {
                        ActionHelper.banUserConfirm(getActivity(), ModerUsersModerationFragment.this.getChildFragmentManager(), item);
                    }
                });
            }
        };
        recyclerView = v.findViewById(R.id.recycler);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onConfirm(final JSONObject data, String action) {
        switch (action) {
            case "ban-user":
                // The holder is null when the row is not on screen; the ban request is sent either
                // way, only the spinner is skipped.
                final ModerUsersModerationViewHolder h = (ModerUsersModerationViewHolder) recyclerView.findViewHolderForAdapterPosition(data.optInt("position"));
                if (h != null) {
                    h.mProgress.setVisibility(View.VISIBLE);
                }
                // On success the row is found by the user's id, so a list that changed after the
                // click still loses the right row.
                ActionHelper.banUserAction(getActivity(), data.optInt("id"), () -> ModerUsersModerationFragment.this.adapter.remove(ModerUsersModerationFragment.this.adapter.indexOf("id", data.optInt("id"))));
                break;
        }
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return this.adapter;
    }

    private Context ctx() {
        // Returns the application context when the fragment is detached, so string lookups in bind
        // still work.
        if (getContext() != null) return getContext();
        return App.getContext();
    }
}
