/*
 * Shows a paged grid of mutual likes, marking each as a like or a rapture, with buttons to open a
 * chat, archive the match or remove it. The loader calls getMutuallyLikes with the count of items
 * already held, then hands addItems the response list names and the "owner_id" and "user" keys.
 * Bind reads the nested "user" object and the record's own "id". Archive and remove both send that
 * record id and, on success, drop the row by its item object.
 */
package com.lanvaria.vznakomstve.fragment.Main.Mutually;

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
import com.lanvaria.vznakomstve.fragment.Main.Dialog.MessagesDialogFragment;
import com.lanvaria.vznakomstve.holder.MutuallyViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MutuallyLikesFragment extends Fragment implements RecyclerTab {
    private RecyclerLoaderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return inflater.inflate(R.layout.recycler_grid, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new RecyclerLoaderAdapter(
            view.findViewById(R.id.swipeRefresh),
            adapter -> NetHelper.getUserApi().getMutuallyLikes(adapter.getTotalItemCount())
                .enqueue(new RecyclerRetryCallback(getActivity(), adapter, response -> adapter.addItems(response, "items", "usersItems", "owner_id", "user"))),
            false
        ) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new MutuallyViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_mutually, parent, false)
                );
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
                MutuallyViewHolder h = (MutuallyViewHolder) holder;
                // A missing "user" or "id" throws, which skips the rest of the bind and leaves the
                // icons, spinner and listeners as the recycled holder had them.
                try {
                    BindHelper.userData(MutuallyLikesFragment.this.getActivity(), h, item.getJSONObject("user"));
                    BindHelper.datetime(h.mDatetime, item.optString("datetime"), ctx().getString(R.string.datetime));
                    // Any value other than 1, including a missing key (optInt yields 0), shows the
                    // like icon. Both branches set both views because a recycled holder may still
                    // carry the other state.
                    if (item.optInt("rapture") == 1) {
                        h.mLike.setVisibility(View.GONE);
                        h.mRapture.setVisibility(View.VISIBLE);
                    } else {
                        h.mLike.setVisibility(View.VISIBLE);
                        h.mRapture.setVisibility(View.GONE);
                    }

                    // This is the mutual record's own id, not the user's id; both the archive and
                    // remove requests take it.
                    int rec_id = item.getInt("id");
                    // The spinner is reset on every bind because a recycled holder may still show
                    // it from a pending archive or remove.
                    h.mProgress.setVisibility(View.GONE);
                    h.mOpenChatButton.setOnClickListener(v -> {
                        // The chat dialog uses the activity's fragment manager, so the click does
                        // nothing while the fragment is detached.
                        if (getActivity() != null) {
                            try {
                                MessagesDialogFragment.newInstance(item.optJSONObject("user"))
                                    .showNow(getActivity().getSupportFragmentManager(), "chat");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    h.mArchiveButton.setOnClickListener(v -> {
                        h.mProgress.setVisibility(View.VISIBLE);
                        // After archiving, the row leaves this list; it is found by its item on
                        // success so earlier removals do not shift the target.
                        NetHelper.getUserApi().archiveMutually(rec_id).enqueue(new RetryCallback<>(getActivity(), response -> MutuallyLikesFragment.this.adapter.remove(item)));
                    });
                    // Remove follows the same pattern as archive: it shows the spinner immediately
                    // and drops the row by its item object only after the request succeeds.
                    h.mRemoveButton.setOnClickListener(v -> {
                        h.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().removeMutually(rec_id).enqueue(new RetryCallback<>(getActivity(), response -> MutuallyLikesFragment.this.adapter.remove(item)));
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        ((RecyclerView) view.findViewById(R.id.recycler)).setAdapter(adapter);
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }

    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }
}
