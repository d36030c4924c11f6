/*
 * Shows the user's favorites as a paged grid, where each row can open a chat or drop the entry.
 * onViewCreated builds a RecyclerLoaderAdapter. Its loader lambda fetches the next page from the
 * user API and hands the reply to addItems. Its anonymous subclass supplies the row holder and
 * binds each item to it. The adapter is kept in a field because the remove callbacks run after a
 * network reply and must reach it to take the row out.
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
import com.lanvaria.vznakomstve.holder.FavoritesViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends AbstractDrawerFragment {
    /**
     * Assigned once in onViewCreated and read later by the remove callbacks, so it is set before
     * any row can be clicked.
     */
    private RecyclerLoaderAdapter mAdapter;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_grid, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_favorites);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new RecyclerLoaderAdapter(
            view.findViewById(R.id.swipeRefresh),
            adapter -> {
                // Each load sends the adapter's current total item count with the request, so a
                // call made after rows have arrived sends a larger number.
                NetHelper.getUserApi().getFavorites(
                        adapter.getTotalItemCount()
                ).enqueue(new RecyclerRetryCallback(this.getActivity(), adapter, (response) -> {
                    // bind below reads each item's "user" object, the last key given here, so
                    // these keys must stay in step with what bind expects.
                    adapter.addItems(response, "items", "usersItems", "user_id", "user");
                }));
            }
        ){
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new FavoritesViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_favorites, parent, false)
                );
            }
            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject userObject) {
                FavoritesViewHolder holder = (FavoritesViewHolder) viewHolder;
                try {
                    // A missing "user" or "id" throws here and ends binding for this row. The
                    // exception is only printed, so the views and listeners after that point are
                    // not set.
                    BindHelper.userData(FavoritesFragment.this.getActivity(), holder, userObject.getJSONObject("user"));
                    BindHelper.datetime(holder.mDatetime, userObject.optString("datetime"), FavoritesFragment.this.ctx().getString(R.string.datetime));
                    // Read once so the click lambdas capture a fixed id for this item even if the
                    // holder is later rebound.
                    int favoritesId = userObject.getInt("id");
                    // Holders are reused, so every bind hides the spinner that an earlier remove
                    // click may have left visible.
                    holder.mProgress.setVisibility(View.GONE);
                    holder.mOpenChatButton.setOnClickListener(v -> {
                        // The click may come after the fragment has left its activity, when there
                        // is no fragment manager to show the dialog on. Any error from showing it
                        // is printed and swallowed.
                        if(FavoritesFragment.this.getActivity() != null){
                            try {
                                MessagesDialogFragment.newInstance(userObject.optJSONObject("user")).showNow(FavoritesFragment.this.getActivity().getSupportFragmentManager(), "chat");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    holder.mRemoveButton.setOnClickListener(v -> {
                        holder.mProgress.setVisibility(View.VISIBLE);
                        // The spinner stays visible until the reply arrives. On success the item
                        // itself, not a position, is taken out of the adapter.
                        NetHelper.getUserApi().removeFavorite(favoritesId).enqueue(new RetryCallback<>(FavoritesFragment.this.getActivity(), (removeResponse) -> {
                            // The row is found by its item when the reply arrives, since
                            // earlier removals may have shifted it and the holder been rebound.
                            FavoritesFragment.this.mAdapter.remove(userObject);
                        }));
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ((RecyclerView)view.findViewById(R.id.recycler)).setAdapter(mAdapter);
    }
    /**
     * Falls back to the application context when the fragment is detached, so string lookups in
     * bind never run against a null context.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
