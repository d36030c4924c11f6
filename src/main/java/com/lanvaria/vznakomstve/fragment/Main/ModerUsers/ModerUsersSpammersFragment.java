/*
 * Presents moderators with a paged list of users counted as spammers and a confirmed ban for each
 * row. In onViewCreated a RecyclerLoaderAdapter is built: its loader calls getSpammers and appends
 * the reply's "items", and its bind shows user data, last activity, spam count and two buttons.
 * Clicking ban writes the row's adapter position into the item and opens a confirmation via
 * ActionHelper. onConfirm then uses that position to show the row's spinner and starts the ban.
 * After success the user's row is removed from the list.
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
import com.lanvaria.vznakomstve.holder.ModerUsersSpammersViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerUsersSpammersFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Only set in onViewCreated, so getAdapter returns null if called before the view is created.
     */
    private RecyclerLoaderAdapter adapter;
    private RecyclerView recyclerView;

    public ModerUsersSpammersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is expected to hold both the swipeRefresh and the recycler views looked up
        // below.
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Each load hands getSpammers the number of items the adapter already holds. The
        // RecyclerRetryCallback then adds the "items" array of the response to the list.
        this.adapter = new RecyclerLoaderAdapter(
                v.findViewById(R.id.swipeRefresh),
                adapter -> NetHelper.getUserApi()
                        .getSpammers(adapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), adapter, object -> adapter.addItems(object, "items"))),
                false
        ) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerUsersSpammersViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_moder_users_spammers, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, final JSONObject item) {

                final ModerUsersSpammersViewHolder h = (ModerUsersSpammersViewHolder) holder;

                BindHelper.userData(getActivity(), h, item);

                // ctx() supplies a context even if the fragment is detached while rows are bound.
                BindHelper.datetime(h.mDatetime, item.optString("last_activity"), ctx().getString(R.string.datetime));

                // The "spam" value is shown as returned; optString yields an empty string when the
                // key is absent.
                h.mSpamCount.setText(item.optString("spam"));

                // A reused holder may still show the spinner from an earlier action, so every bind
                // hides it.
                h.mProgress.setVisibility(View.GONE);

                h.mShowLastMessagesButton.setOnClickListener(v -> {
                    try {
                        // showNow may throw once the fragment state is saved; the exception is
                        // logged so the listener returns normally.
                        LastMessagesDialogFragment.newInstance(item.optInt("id")).showNow(getChildFragmentManager(), "dialog");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });

                h.mBanUserButton.setOnClickListener(v -> {

                    try {
                        // The adapter position at the moment of the click is stored in the item.
                        // onConfirm uses it to reach the row's holder and show its spinner.
                        item.put("position", h.getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // No confirmation is shown if the fragment has no activity when the click is
                    // handled.
                    if (getActivity() != null) {
                        ActionHelper.banUserConfirm(getActivity(), ModerUsersSpammersFragment.this.getChildFragmentManager(), item);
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
                // The cast result is null for a row that is not currently laid out; the ban
                // request goes out regardless.
                final ModerUsersSpammersViewHolder h = (ModerUsersSpammersViewHolder) recyclerView.findViewHolderForAdapterPosition(data.optInt("position"));
                if (h != null) {
                    h.mProgress.setVisibility(View.VISIBLE);
                }
                // On success the row is found by the user's id, so a list that changed after the
                // click still loses the right row.
                ActionHelper.banUserAction(getActivity(), data.optInt("id"), () -> ModerUsersSpammersFragment.this.adapter.remove(ModerUsersSpammersFragment.this.adapter.indexOf("id", data.optInt("id"))));
                break;
        }
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return this.adapter;
    }

    private Context ctx() {
        // Uses the application context whenever the fragment's own context is unavailable.
        if (getContext() != null) return getContext();
        return App.getContext();
    }
}
