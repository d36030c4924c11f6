/*
 * Lists the gifts the user received as a paged grid, with each row showing the sender, the gift
 * picture and an optional message. The adapter built in onViewCreated loads pages from the user
 * API and links each item to its sender by "sender_id". Its bind makes a tap on the picture open a
 * gift dialog and wires a remove button that clears only the message. Unlike the other lists here,
 * clearing edits the stored item in place and asks the adapter to redraw it, so the row stays.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.GiftDialogFragment;
import com.lanvaria.vznakomstve.holder.GiftsViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftsFragment extends AbstractDrawerFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_grid, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_gifts);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((RecyclerView)view.findViewById(R.id.recycler)).setAdapter(new RecyclerLoaderAdapter(
            view.findViewById(R.id.swipeRefresh),
            adapter -> {
                // The request carries the adapter's current total item count, which grows as pages
                // are added.
                NetHelper.getUserApi().getGifts(
                    adapter.getTotalItemCount()
                ).enqueue(new RecyclerRetryCallback(this.getActivity(), adapter, (response) -> {
                    adapter.addItems(response, "items", "usersItems", "sender_id", "user");
                }));
            }
        ){
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new GiftsViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_gifts, parent, false)
                );
            }
            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject userObject) {
                GiftsViewHolder holder = (GiftsViewHolder) viewHolder;
                try {
                    BindHelper.userData(GiftsFragment.this.getActivity(), holder, userObject.getJSONObject("user"));
                    BindHelper.datetime(holder.mDatetime, userObject.optString("datetime"), GiftsFragment.this.ctx().getString(R.string.datetime));

                    // Captured once so the remove lambda sends this gift record's id even if the
                    // holder is later rebound to another item.
                    int giftHistoryId = userObject.getInt("id");

                    // The "%s" in the asset path is replaced with the item's "gift" value, so
                    // "rose" gives a path ending in "/gifts/rose.png". A missing "gift" throws and
                    // stops binding.
                    BindHelper.image(holder.mImage, Settings.asset("/gifts/%s.png").replace("%s", userObject.getString("gift")), GiftsFragment.this.getContext());

                    holder.mImageView.setOnClickListener((v) -> {
                        try {
                            // The dialog gets the whole item, not just the user. It is shown on
                            // the child manager, so it belongs to this fragment.
                            GiftDialogFragment.newInstance(userObject).showNow(GiftsFragment.this.getChildFragmentManager(), "gift");
                        }catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    });
                    // getString throws when "text" is absent, which ends binding. An empty string
                    // hides the message block, and any other value shows it.
                    if(!userObject.getString("text").equals("")){
                        holder.mWithText.setVisibility(View.VISIBLE);
                        holder.mText.setText(userObject.getString("text"));
                    }else {
                        holder.mWithText.setVisibility(View.GONE);
                    }
                    holder.mRemoveButton.setOnClickListener((v) -> {
                        // No progress indicator is shown while this call is pending, and nothing
                        // changes on screen until it succeeds.
                        NetHelper.getUserApi().removeGiftText(giftHistoryId).enqueue(new RetryCallback<>(GiftsFragment.this.getActivity(), (removeResponse) -> {
                            // Only the message is cleared from the stored row, which is then bound
                            // again wherever it is now; the gift itself stays in the list.
                            userObject.put("text", "");
                            // indexOf compares by identity here, since JSONObject does not
                            // override equals, so it finds this exact item wherever it has moved.
                            // A result of -1 means the item is gone from the list and nothing is
                            // redrawn.
                            int position = getItems().indexOf(userObject);
                            if (position >= 0) notifyItemChanged(position);
                        }));
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Falls back to the application context when the fragment is detached, so the datetime string
     * lookup never runs against a null context.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
