/*
 * Shows a paged grid of archived mutual matches, each with buttons to open a chat, send a gift or
 * remove it from the archive. The loader calls getMutuallyArchive with the count of items already
 * held, then hands addItems the response list names and the "user_id" and "user" keys. Bind reads
 * each item's nested "user" object and its "user_id". Remove shows the row's spinner and, once the
 * request succeeds, drops the row by its item object rather than by its position.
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
import com.lanvaria.vznakomstve.fragment.Main.Dialog.SendGiftDialogFragment;
import com.lanvaria.vznakomstve.holder.MutuallyArchiveViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MutuallyArchiveFragment extends Fragment implements RecyclerTab {
    private RecyclerLoaderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return inflater.inflate(R.layout.recycler_grid, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The extra addItems arguments name a second response list and the keys that tie its
        // entries to each item, and bind depends on exactly that: getJSONObject("user") and
        // getInt("user_id") both throw if the keys are absent.
        adapter = new RecyclerLoaderAdapter(
            view.findViewById(R.id.swipeRefresh),
            adapter -> NetHelper.getUserApi().getMutuallyArchive(adapter.getTotalItemCount())
                .enqueue(new RecyclerRetryCallback(getActivity(), adapter, response -> adapter.addItems(response, "items", "usersItems", "user_id", "user"))),
            false
        ) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new MutuallyArchiveViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_mutually_archive, parent, false)
                );
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
                MutuallyArchiveViewHolder h = (MutuallyArchiveViewHolder) holder;
                // If "user" or "user_id" is missing, the JSONException skips the rest of the bind.
                // The holder then keeps whatever text, spinner state and click listeners it had
                // from its previous row.
                try {
                    BindHelper.userData(MutuallyArchiveFragment.this.getActivity(), h, item.getJSONObject("user"));
                    BindHelper.datetime(h.mDatetime, item.optString("datetime"), ctx().getString(R.string.datetime));

                    // The id is read once into a local, so the gift and remove lambdas use this
                    // row's id even after the holder is later rebound to another item.
                    int     user_id = item.getInt("user_id");
                    h.mLikes.setText(item.optString("likes"));
                    h.mRaptures.setText(item.optString("raptures"));
                    // The spinner is hidden on every bind because a recycled holder may still show
                    // it from an earlier remove click.
                    h.mProgress.setVisibility(View.GONE);

                    h.mOpenChatButton.setOnClickListener(v -> {
                        // The chat dialog is shown on the activity's fragment manager, which needs
                        // an attached activity; the gift dialog below uses this fragment's child
                        // manager instead.
                        if (getActivity() != null) {
                            try {
                                MessagesDialogFragment.newInstance(item.optJSONObject("user"))
                                    .showNow(getActivity().getSupportFragmentManager(), "profile");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    h.mSendGiftButton.setOnClickListener(v -> {
                        try {
                            // The send-gift dialog takes the other user's id rather than the user
                            // object the chat dialog receives.
                            SendGiftDialogFragment.newInstance(user_id).showNow(getChildFragmentManager(), "send-gift");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    h.mRemoveButton.setOnClickListener(v -> {
                        h.mProgress.setVisibility(View.VISIBLE);
                        // Success removes the captured item object, so rows added or removed while
                        // the request is pending do not change which row goes.
                        NetHelper.getUserApi().removeArchive(user_id)
                            .enqueue(new RetryCallback<>(getActivity(), response -> MutuallyArchiveFragment.this.adapter.remove(item)));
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
