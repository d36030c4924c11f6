/*
 * Shows a paged list of banned users to moderators and lets any row be unbanned after a
 * confirmation. onViewCreated builds a RecyclerLoaderAdapter. Its loader asks the user API for
 * banned users and appends the response's "items", and its bind fills each row and wires the row's
 * buttons. An unban click stores the row's adapter position in the item and opens a confirm
 * dialog. The dialog reports back through onConfirm, which shows the row's spinner, runs the unban
 * action and, on success, removes the row. Both fields are set in onViewCreated and later read by
 * onConfirm and getAdapter.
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
import com.lanvaria.vznakomstve.holder.ModerUsersBannedViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerUsersBannedFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Created in onViewCreated and null until then; getAdapter hands out whatever this holds.
     */
    private RecyclerLoaderAdapter adapter;
    private RecyclerView recyclerView;

    public ModerUsersBannedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain the swipeRefresh and recycler ids that onViewCreated
        // looks up.
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The loader passes the adapter's current total item count to getBanned, so each further
        // load carries how many rows are already held. RecyclerRetryCallback receives the reply,
        // and addItems reads its "items" field.
        this.adapter = new RecyclerLoaderAdapter(
                v.findViewById(R.id.swipeRefresh),
                adapter -> NetHelper.getUserApi()
                        .getBanned(adapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), adapter, object -> adapter.addItems(object, "items"))),
                false
        ) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerUsersBannedViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_moder_users_banned, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, final JSONObject item) {

                final ModerUsersBannedViewHolder h = (ModerUsersBannedViewHolder) holder;

                try {
                    // Writes active = 1 into the stored item itself before userData binds it, so
                    // each banned row is bound as active; the key stays on the object after this
                    // bind.
                    item.put("active", 1);
                    BindHelper.userData(getActivity(), h, item);
                    // ctx() is used instead of getContext() so the format string can still be read
                    // if the fragment has no context at bind time.
                    BindHelper.datetime(h.mDatetime, item.optString("last_activity"), ctx().getString(R.string.datetime));
                    h.mBannsCount.setText(item.optString("banned"));
                    h.mIp.setText(Helper.merge(item.optString("ip"), item.optString("ip_country")));
                    // Holders are reused, so a spinner that onConfirm made visible is hidden again
                    // on every bind.
                    h.mProgress.setVisibility(View.GONE);
                    h.mShowLastMessagesButton.setOnClickListener(v -> {
                        try {
                            // showNow commits the dialog transaction at once and can throw, for
                            // example after the fragment's state is saved; the catch logs the
                            // error so the click does not crash.
                            LastMessagesDialogFragment.newInstance(item.optInt("id")).showNow(getChildFragmentManager(), "dialog");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    });
                    h.mUnbanUserButton.setOnClickListener(v -> {

                        try {
                            // The position is read when the button is clicked, not at bind time.
                            // It travels inside the item to onConfirm, where it finds this row's
                            // holder for the spinner.
                            item.put("position", h.getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The click can arrive after the fragment has left its activity; in that
                        // case no dialog is shown.
                        if (getActivity() != null) {
                            ActionHelper.unbanUserConfirm(getActivity(), ModerUsersBannedFragment.this.getChildFragmentManager(), item);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        recyclerView = v.findViewById(R.id.recycler);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onConfirm(final JSONObject data, String action) {
        switch (action) {
            case "unban-user":
                // findViewHolderForAdapterPosition gives null when the row is off screen or not
                // laid out. The spinner is then skipped, but the unban still runs.
                final ModerUsersBannedViewHolder h = (ModerUsersBannedViewHolder) recyclerView.findViewHolderForAdapterPosition(data.optInt("position"));
                if (h != null) {
                    h.mProgress.setVisibility(View.VISIBLE);
                }
                // On success the row is found by the user's id, so a list that changed after the
                // click still loses the right row.
                ActionHelper.unbanUserAction(getActivity(), data.optInt("id"), () -> ModerUsersBannedFragment.this.adapter.remove(ModerUsersBannedFragment.this.adapter.indexOf("id", data.optInt("id"))));
                break;
        }
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Falls back to the application context so callers always get a Context, even while the
     * fragment is detached.
     */
    private Context ctx() {
        if (getContext() != null) return getContext();
        return App.getContext();
    }
}
