/*
 * Shows a paged grid of users for moderators and lets a moderator ban any of them after
 * confirming. The adapter's loader fetches more rows through the user API and appends them. A ban
 * click stores the row's adapter position in its item and opens a confirm dialog. The answer comes
 * back through onConfirm, which shows that row's spinner and starts the ban request. Both the
 * adapter and the recycler view are assigned in onViewCreated, so getAdapter and onConfirm rely on
 * the view having been created first.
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
import com.lanvaria.vznakomstve.holder.ModerUsersUnbannedViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerUsersUnbannedFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {
    /**
     * Kept after onViewCreated so that onConfirm can look up the on-screen holder of the row being
     * banned.
     */
    private RecyclerView      recyclerView;
    private RecyclerLoaderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return inflater.inflate(R.layout.recycler_grid, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loader passes getUnbanned the count of items the adapter already holds, and the
        // callback appends the response's "items" array to the list.
        adapter = new RecyclerLoaderAdapter(
            view.findViewById(R.id.swipeRefresh),
            adapter -> NetHelper.getUserApi().getUnbanned(adapter.getTotalItemCount())
                .enqueue(new RecyclerRetryCallback(getActivity(), adapter, response -> adapter.addItems(response, "items"))),
            false
        ) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerUsersUnbannedViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_moder_users_unbanned, parent, false)
                );
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
                ModerUsersUnbannedViewHolder h = (ModerUsersUnbannedViewHolder) holder;
                // The activity may be null here, while ctx() below always yields a context for
                // reading the date format string.
                BindHelper.userData(ModerUsersUnbannedFragment.this.getActivity(), h, item);
                BindHelper.datetime(h.mDatetime, item.optString("last_activity"), ctx().getString(R.string.datetime));
                h.mBannsCount.setText(item.optString("banned"));
                // A recycled holder may come from a row whose ban was still in progress, so its
                // spinner is hidden on every bind.
                h.mProgress.setVisibility(View.GONE);
                h.mShowLastMessagesButton.setOnClickListener(b -> {
                    try {
                        // The dialog is keyed only by the user's numeric id, which is read with
                        // optInt.
                        LastMessagesDialogFragment.newInstance(item.optInt("id"))
                            .showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });
                // The position is written into the item object the adapter holds, so a second
                // click on the same row overwrites the value stored by the first.
                h.mBanUserButton.setOnClickListener(b -> {
                    // remember the row so onConfirm can find it again
                    try { item.put("position", h.getAdapterPosition()); } catch (JSONException e) { e.printStackTrace(); }
                    // With no activity attached there is nothing to host the confirm dialog, so
                    // the click is ignored.
                    if (getActivity() != null) {
                        ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), item);
                    }
                });
            }
        };

        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onConfirm(JSONObject item, String action) {
        // Only the "ban-user" action is handled; any other action string from the dialog does
        // nothing.
        switch (action) {
            case "ban-user":
                // The lookup returns null when the row has scrolled off screen or the stored
                // position was -1 (RecyclerView.NO_POSITION). In that case the ban still runs,
                // just without a visible spinner.
                ModerUsersUnbannedViewHolder h = (ModerUsersUnbannedViewHolder)
                    recyclerView.findViewHolderForAdapterPosition(item.optInt("position"));
                if (h != null) h.mProgress.setVisibility(View.VISIBLE);
                // On success the row is found by the user's id, so a list that changed after the
                // click still loses the right row.
                ActionHelper.banUserAction(getActivity(), item.optInt("id"), () -> adapter.remove(adapter.indexOf("id", item.optInt("id"))));
                break;
        }
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }

    /**
     * Falls back to the application context while the fragment is detached, so bind can still read
     * string resources.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }
}
