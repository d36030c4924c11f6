/*
 * Shows who visited the user's profile as a paged grid, linking each visit to the visitor by
 * "owner_id". Each bound row displays a visit total and a marker for new visits. It offers a chat,
 * sending a gift, and removal. The adapter is held in a field so the remove callback, which runs
 * after the network reply, can take the row out.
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
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.MessagesDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.SendGiftDialogFragment;
import com.lanvaria.vznakomstve.holder.GuestsViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestsFragment extends AbstractDrawerFragment{
    /**
     * Inside the loader lambda the name "adapter" is that lambda's parameter, which hides this
     * field. The field is only assigned once the constructor returns.
     */
    private RecyclerLoaderAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_grid, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_guests);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new RecyclerLoaderAdapter(
            view.findViewById(R.id.swipeRefresh),
            adapter -> {
                // The adapter's current total item count goes with each request, so later loads
                // send larger numbers as rows accumulate.
                NetHelper.getUserApi().getGuests(
                    adapter.getTotalItemCount()
                ).enqueue(new RecyclerRetryCallback(this.getActivity(), adapter, (response) -> {
                    adapter.addItems(response, "items", "usersItems", "owner_id", "user");
                }));
            }
        ){
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new GuestsViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_guests, parent, false)
                );
            }
            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject userObject) {
                GuestsViewHolder holder = (GuestsViewHolder) viewHolder;
                try {
                    // A missing "user" or "owner_id" throws and ends binding for this row. The
                    // exception is only printed.
                    BindHelper.userData(GuestsFragment.this.getActivity(), holder, userObject.getJSONObject("user"));
                    BindHelper.datetime(holder.mDatetime, userObject.optString("datetime"), GuestsFragment.this.ctx().getString(R.string.datetime));

                    // optString yields an empty string when "total" is absent, so the counter
                    // shows blank instead of failing.
                    holder.mTotal.setText(userObject.optString("total"));
                    // optInt gives 0 for a missing or non-numeric "qty", which hides the marker.
                    // Any count above zero shows it.
                    if(userObject.optInt("qty") > 0) {
                        holder.mNovelty.setVisibility(View.VISIBLE);
                    }else {
                        holder.mNovelty.setVisibility(View.GONE);
                    }
                    // Holders are reused, so every bind hides any spinner left visible by an
                    // earlier remove click.
                    holder.mProgress.setVisibility(View.GONE);
                    holder.mOpenChatButton.setOnClickListener(v -> {
                        // The click may come after the fragment has left its activity, when no
                        // fragment manager is available. Errors from showing the dialog are
                        // printed and swallowed.
                        if(GuestsFragment.this.getActivity() != null){
                            try {
                                MessagesDialogFragment.newInstance(userObject.optJSONObject("user")).showNow(GuestsFragment.this.getActivity().getSupportFragmentManager(), "profile");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    // The visitor's id serves both the gift dialog and the removal call, so a
                    // guest is removed by user id rather than by a visit record id.
                    int userId = userObject.getInt("owner_id");
                    holder.mSendGiftButton.setOnClickListener((v) -> {
                        try {
                            // The gift dialog goes on the child manager with only the recipient's
                            // id. Any error while showing it is printed.
                            SendGiftDialogFragment.newInstance(userId).showNow(GuestsFragment.this.getChildFragmentManager(), "send-gift");
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    holder.mRemoveButton.setOnClickListener((v) -> {
                        holder.mProgress.setVisibility(View.VISIBLE);
                        // The spinner stays up until the reply. On success the item is removed by
                        // identity, not by the position it had when clicked.
                        NetHelper.getUserApi().removeGuest(userId).enqueue(new RetryCallback<>(GuestsFragment.this.getActivity(), (removeResponse) -> {
                            // The row is found by its item when the reply arrives, since earlier
                            // removals may have moved it and the holder been rebound.
                            GuestsFragment.this.adapter.remove(userObject);
                        }));
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ((RecyclerView)view.findViewById(R.id.recycler)).setAdapter(adapter);

    }
    /**
     * Falls back to the application context when the fragment is detached, so the datetime string
     * lookup never runs against a null context.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
