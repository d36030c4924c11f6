/*
 * Lists suspicious users page by page, showing their email and IP. Each row can be banned or
 * unbanned depending on the item's "active" flag. onViewCreated builds a RecyclerLoaderAdapter
 * that calls getSuspicious, appends the reply's "items" and binds each row, showing one of the two
 * buttons. Either button stores the click-time adapter position in the item and opens a confirm
 * dialog. onConfirm uses that position to show the spinner and, after the action succeeds, flips
 * "active" on the item at that position. It then redraws the list, so the row stays and switches
 * its button instead of disappearing.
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
import com.lanvaria.vznakomstve.holder.ModerUsersSuspiciousViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerUsersSuspiciousFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Built in onViewCreated. onConfirm reads and changes its items, and getAdapter exposes it; it
     * is null before the view exists.
     */
    private RecyclerLoaderAdapter adapter;
    private RecyclerView recyclerView;

    public ModerUsersSuspiciousFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both swipeRefresh and recycler must exist in this layout for onViewCreated.
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // getSuspicious is given the adapter's total item count, so each extra load reports the
        // rows already loaded. The reply's "items" are appended by addItems.
        this.adapter = new RecyclerLoaderAdapter(
                v.findViewById(R.id.swipeRefresh),
                adapter -> NetHelper.getUserApi()
                        .getSuspicious(adapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), adapter, object -> adapter.addItems(object, "items"))),
                false
        ) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerUsersSuspiciousViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_moder_users_suspicious, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, final JSONObject item) {

                final ModerUsersSuspiciousViewHolder h = (ModerUsersSuspiciousViewHolder) holder;

                BindHelper.userData(getActivity(), h, item);

                // ctx() keeps the format string lookup from failing when the fragment has no
                // context.
                BindHelper.datetime(h.mDatetime, item.optString("last_activity"), ctx().getString(R.string.datetime));

                h.mEmail.setText(item.optString("email"));
                // Helper.merge combines the IP and its country value into one line of text.
                h.mIp.setText(Helper.merge(item.optString("ip"), item.optString("ip_country")));
                // Hides the spinner on every bind. This includes the rebind after
                // notifyDataSetChanged in onConfirm, which is what clears the spinner once an
                // action succeeds.
                h.mProgress.setVisibility(View.GONE);

                h.mShowLastMessagesButton.setOnClickListener(v -> {
                    try {
                        // showNow can throw after the fragment state is saved; the error is logged
                        // instead of crashing the click.
                        LastMessagesDialogFragment.newInstance(item.optInt("id")).showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                // active == 1 shows only the ban button. Any other value, including a missing key,
                // for which optInt returns 0, shows only the unban button. Both visibilities are
                // set on every bind because holders are recycled between active and inactive
                // users.
                if (item.optInt("active") == 1) {

                    h.mUnbanUserButton.setVisibility(View.GONE);
                    h.mBanUserButton.setVisibility(View.VISIBLE);
                    h.mBanUserButton.setOnClickListener(v -> {

                        try {
                            // The click-time position goes into the item. onConfirm relies on it
                            // twice: to find the holder and to pick which stored item to update.
                            item.put("position", h.getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // No dialog opens if the fragment is detached when the click is handled.
                        if (getActivity() != null) {
                            ActionHelper.banUserConfirm(getActivity(), ModerUsersSuspiciousFragment.this.getChildFragmentManager(), item);
                        }
                    });
                } else {

                    h.mBanUserButton.setVisibility(View.GONE);
                    h.mUnbanUserButton.setVisibility(View.VISIBLE);
                    h.mUnbanUserButton.setOnClickListener(v -> {

                        try {
                            // Same as the ban path: onConfirm uses this position both for the
                            // spinner and to choose the item whose flag it flips.
                            item.put("position", h.getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Skipped when the fragment no longer has an activity.
                        if (getActivity() != null) {
                            ActionHelper.unbanUserConfirm(getActivity(), ModerUsersSuspiciousFragment.this.getChildFragmentManager(), item);
                        }
                    });
                }
            }
        };
        recyclerView = v.findViewById(R.id.recycler);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onConfirm(final JSONObject data, String action) {

        // Looked up once before the switch for either action. It is null when the row is off
        // screen, in which case only the spinner is skipped.
        final ModerUsersSuspiciousViewHolder h = (ModerUsersSuspiciousViewHolder) recyclerView.findViewHolderForAdapterPosition(data.optInt("position"));

        switch (action) {
            case "ban-user":
                if (h != null) {
                    h.mProgress.setVisibility(View.VISIBLE);
                }
                // On success the item at the stored position gets active = 0 and all rows are
                // rebound. For example, a user at position 3 with active 1 is banned, item 3
                // becomes active 0, and its rebind shows the unban button.
                ActionHelper.banUserAction(getActivity(), data.optInt("id"), () -> {
                    try {
                        adapter.getItems().get(data.optInt("position")).put("active", 0);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                break;
            case "unban-user":
                if (h != null) {
                    h.mProgress.setVisibility(View.VISIBLE);
                }
                // The mirror of the ban case: the stored item gets active = 1, and the rebind then
                // shows the ban button and hides the spinner.
                ActionHelper.unbanUserAction(getActivity(), data.optInt("id"), () -> {
                    try {
                        adapter.getItems().get(data.optInt("position")).put("active", 1);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                break;
        }
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return this.adapter;
    }

    private Context ctx() {
        // Returns the application context when the fragment is not attached, so bind can still
        // read string resources.
        if (getContext() != null) return getContext();
        return App.getContext();
    }
}
