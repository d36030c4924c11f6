/*
 * Shows the gifts of the profile owned by the parent Profile fragment as a list of gift images
 * with sender names, refilled each time a "profile-load-data" event delivers fresh data. Tapping a
 * gift opens its detail dialog. When the viewed profile is not the signed-in user's, a send-gift
 * button opens the sending dialog, and a later "send-gift" event asks the parent to reload.
 * Pull-to-refresh also calls the parent's load(), so the list changes only through the events this
 * fragment listens to.
 */
package com.lanvaria.vznakomstve.fragment.Main.Profile;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.JsonRecyclerAdapter;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.GiftDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.SendGiftDialogFragment;
import com.lanvaria.vznakomstve.holder.ProfileGiftsViewHolder;
import com.lanvaria.vznakomstve.utils.fragment.Profile;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileGiftsFragment extends Fragment {

    /**
     * Assigned only when the fragment has a Profile parent; bind() stops its spinner after each
     * data delivery.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Receiver returned by Helper.onEvent, kept so onDestroyView can unregister exactly the one
     * registered here.
     */
    private BroadcastReceiver mEvent;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_gifts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        // The adapter starts empty and is filled later by bind() when profile data arrives.
        recyclerView.setAdapter(new JsonRecyclerAdapter(new JSONArray()) {

            @Override public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ProfileGiftsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_profile_gift, parent, false));
            }

            @Override protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
                ProfileGiftsViewHolder viewHolder = (ProfileGiftsViewHolder) holder;
                try {
                    // The "%s" placeholder is replaced after Settings.asset has built the full
                    // path, so the gift value ends up inside its result; a gift "7" gives a path
                    // ending in "/gifts/7.png".
                    BindHelper.image(viewHolder.mImage, Settings.asset("/gifts/%s.png").replace("%s", item.getString("gift")), getContext());
                    viewHolder.itemView.setOnClickListener(v -> {
                        try {
                            GiftDialogFragment.newInstance(item)
                                    .showNow(getChildFragmentManager(), "gift");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    });
                    // Holders are reused, so an item without a sender must clear the name;
                    // otherwise it would keep an earlier row's sender.
                    if (item.has("sender"))
                        BindHelper.name(viewHolder.mUserName, item.getJSONObject("sender"));
                    else viewHolder.mUserName.setText(null);
                } catch (JSONException e) {
                    // A missing "gift" key stops binding this row before the click listener and
                    // name are set; the error is only printed.
                    e.printStackTrace();
                }
            }

        });

        // Registered per view and released in onDestroyView, so the handler runs only while this
        // view exists.
        mEvent = Helper.onEvent(getActivity(), (event, data) -> {
            switch (event) {
                case "profile-load-data":
                    bind(data);
                    break;
                case "send-gift":
                    Profile profileFragment = (Profile) getParentFragment();
                    if (profileFragment != null)
                        profileFragment.load();
                    break;
            }
        });

        Profile profileFragment = (Profile) getParentFragment();
        if (profileFragment != null) {
            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
            mSwipeRefreshLayout.setOnRefreshListener(profileFragment::load);

            // optInt gives 0 when the stored user data has no "id".
            if (profileFragment.getUserId() != Settings.getUserData().optInt("id")) {
                view.findViewById(R.id.sendGiftBlock).setVisibility(View.VISIBLE);
                view.findViewById(R.id.sendGift).setOnClickListener(v -> {
                    try {
                        SendGiftDialogFragment.newInstance(profileFragment.getUserId())
                                .showNow(getChildFragmentManager(), "send-gift");
                    } catch (Exception e) {
                        Helper.logException(e, true);
                    }
                });
            } else view.findViewById(R.id.sendGiftBlock).setVisibility(View.GONE);
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        Helper.unEvent(getActivity(), mEvent);
    }

    /**
     * Returns early when the view is gone, because a late event may arrive with no layout to fill.
     */
    private void bind(JSONObject data) throws JSONException {
        if (getView() == null) return;
        mSwipeRefreshLayout.setRefreshing(false);
        // A missing "gifts" array throws JSONException to the caller. An empty array only swaps
        // which view is visible and leaves the adapter as it was.
        if (data.getJSONArray("gifts").length() > 0) {
            JsonRecyclerAdapter adapter = (JsonRecyclerAdapter) ((RecyclerView) getView().findViewById(R.id.recycler)).getAdapter();
            if (adapter != null) {
                // Clearing first makes a reload replace the list instead of appending to it.
                adapter.clear();
                adapter.addItems(data, "gifts", "giftsUsersItems", "sender_id", "sender");
            }
            getView().findViewById(R.id.recycler).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.empty).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.recycler).setVisibility(View.GONE);
            getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }
}
