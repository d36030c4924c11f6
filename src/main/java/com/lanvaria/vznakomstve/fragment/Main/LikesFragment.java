/*
 * Lists the likes the user received as a paged grid, each joined to the liker by "owner_id". Each
 * row can answer with a like, answer with a rapture, or delete the like. All three call the user
 * API with the like's id and, on success, take the row out of the adapter, which is held in a
 * field for that purpose. The two answers also show a toast confirming that the reply was sent.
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
import com.lanvaria.vznakomstve.holder.LikesViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LikesFragment extends AbstractDrawerFragment {
    /**
     * Assigned in onViewCreated and read by the three button callbacks after their network replies
     * arrive.
     */
    private RecyclerLoaderAdapter mAdapter;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_grid, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_likes);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new RecyclerLoaderAdapter(
            view.findViewById(R.id.swipeRefresh),
            adapter -> {
                // The adapter's current total item count goes with each request, so it grows as
                // pages are appended.
                NetHelper.getUserApi().getLikes(
                        adapter.getTotalItemCount()
                ).enqueue(new RecyclerRetryCallback(this.getActivity(), adapter, (response) -> {
                    adapter.addItems(response, "items", "usersItems", "owner_id", "user");
                }));
            }
        ){
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new LikesViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_likes, parent, false)
                );
            }
            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject userObject) {
                LikesViewHolder holder = (LikesViewHolder) viewHolder;
                try {
                    // A missing "user" or "id" throws and ends binding for this row, leaving its
                    // buttons unwired. The exception is only printed.
                    BindHelper.userData(LikesFragment.this.getActivity(), holder, userObject.getJSONObject("user"));
                    BindHelper.datetime(holder.mDatetime, userObject.optString("datetime"), LikesFragment.this.ctx().getString(R.string.datetime));
                    // A "rapture" of exactly 1 shows the rapture badge instead of the like badge.
                    // A missing field reads as 0 and shows the like badge.
                    if(userObject.optInt("rapture") == 1){
                        holder.mLike.setVisibility(View.GONE);
                        holder.mRapture.setVisibility(View.VISIBLE);
                    }else {
                        holder.mLike.setVisibility(View.VISIBLE);
                        holder.mRapture.setVisibility(View.GONE);
                    }
                    // Read once so all three lambdas capture the same fixed id for this like.
                    int likeId = userObject.getInt("id");
                    // Holders are reused, so every bind hides any spinner left visible by an
                    // earlier click.
                    holder.mProgress.setVisibility(View.GONE);
                    holder.mLikeButton.setOnClickListener((v) -> {
                        // The spinner stays up until the reply arrives. On success a toast
                        // confirms the answer and the row is removed.
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().setMutually(likeId).enqueue(new RetryCallback<>(LikesFragment.this.getActivity(), (mutuallyResponse) -> {
                            Helper.toast(R.string.toast_mutual_like_sended);
                            // The row leaves the list after the reply; it is found by its item
                            // then, because earlier removals shift rows.
                            LikesFragment.this.mAdapter.remove(userObject);
                        }));
                    });
                    holder.mRaptureButton.setOnClickListener((v) -> {
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().setMutuallyRapture(likeId).enqueue(new RetryCallback<>(LikesFragment.this.getActivity(), (mutuallyResponse) -> {
                            // Works like the like answer, with its own endpoint and toast. The row
                            // is removed once the reply arrives.
                            Helper.toast(R.string.toast_mutual_rapture_sended);
                            LikesFragment.this.mAdapter.remove(userObject);
                        }));
                    });
                    holder.mRemoveButton.setOnClickListener((v) -> {
                        // Deleting shows no toast. Like the answers, it removes the item itself on
                        // success.
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().removeLike(likeId).enqueue(new RetryCallback<>(LikesFragment.this.getActivity(), (removeResponse) -> {
                            LikesFragment.this.mAdapter.remove(userObject);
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
     * Falls back to the application context when the fragment is detached, so the datetime string
     * lookup never runs against a null context.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
