/*
 * Shows a paged grid of photos from the approved-photos request, each card offering remove and ban
 * actions but no approve action. onViewCreated builds a loader adapter whose load step fetches a
 * page and attaches to each photo its owner's user and info records from the same response; bind
 * fills a card from that joined item and wires its buttons. A successful moderation call removes
 * the card by its item object. For admins, a long press on an active user's card leads through a
 * confirmation to onConfirm, which bans the owner and marks the row's user inactive.
 */
package com.lanvaria.vznakomstve.fragment.Main.ModerPhotos;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Dialog.ConfirmDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.PhotosDialogFragment;
import com.lanvaria.vznakomstve.holder.ModerPhotosApprovedViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.ActionHelper;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerPhotosApprovedFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Built in onViewCreated and used by bind, the button callbacks and onConfirm; getAdapter
     * hands out null before that.
     */
    private RecyclerLoaderAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    /**
     * The adapter must exist before it is attached to the recycler at the end of this method.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each load passes the adapter's current total item count to the request and appends the
        // returned "items" array after each item has been joined below.
        adapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), recyclerLoaderAdapter ->
                NetHelper.getUserApi().getApprovedPhotos(recyclerLoaderAdapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), recyclerLoaderAdapter, object ->
                                recyclerLoaderAdapter.addItems(object, "items", item -> {
                                    try {
                                        // usersItems and infoItems map an owner id, as a string,
                                        // to an array whose first object is attached; a photo with
                                        // owner_id 7 gets usersItems["7"][0] as its user and
                                        // infoItems["7"][0] as its info.
                                        item.put("user", object.getJSONObject("usersItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                                        item.put("info", object.getJSONObject("infoItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                                    } catch (JSONException e) {
                                        // On a failed lookup the item is still added, with
                                        // whatever was attached before the failure.
                                        e.printStackTrace();
                                    }

                                    return item;
                                })
                        )),
                false
        ) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                // All rows share this card layout, which the cast in bind depends on.
                return new ModerPhotosApprovedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_moder_photos_approved, parent, false));
            }

            // Reused holders come back here, so every listener is reset to capture this item
            // rather than the one shown before.
            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject object) {
                ModerPhotosApprovedViewHolder holder = (ModerPhotosApprovedViewHolder) viewHolder;

                try {
                    // A missing user object throws here and ends the bind.
                    BindHelper.userData(getActivity(), holder, object.getJSONObject("user"));
                    BindHelper.datetime(holder.mDatetime, object.optString("datetime"), ctx().getString(R.string.datetime));
                    if (object.optJSONObject("info") != null) {
                        // The info text is BindHelper's summary of the user followed by the
                        // country in parentheses, set only when an info record was attached.
                        holder.mInfo.setText(BindHelper.getInfo(object.getJSONObject("user"), ctx()) + " (" + object.optJSONObject("info").optString("country") + ")");
                        holder.mInfo.setVisibility(View.VISIBLE);
                    }
                    holder.mBannsCount.setText(object.getJSONObject("user").optString("banned_photos"));

                    BindHelper.photo(holder.mPhoto, object, "big", getContext());

                    // photoId goes to the moderation calls and, with ownerId, to the photo viewer.
                    final int photoId = object.getInt("id");
                    final int ownerId = object.getInt("owner_id");

                    // The spinner is hidden on each bind, so a reused holder does not keep the
                    // pending look of a press on another item.
                    holder.mProgress.setVisibility(View.GONE);
                    holder.mPhoto.setOnClickListener(v -> {
                        try {
                            // An exception from showing the viewer, such as after the state is
                            // saved, is logged rather than crashing the screen.
                            PhotosDialogFragment.newInstance(ownerId, photoId).showNow(getChildFragmentManager(), "photos");
                        } catch (Exception ex) {
                            Helper.logException(ex, true);
                        }
                    });

                    holder.mRemoveButton.setOnClickListener(v -> {
                        // The spinner shows while blockPhoto is in flight.
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().blockPhoto(photoId).enqueue(new RetryCallback<>(getActivity(), response -> {
                            // The card is found by its item when the response arrives, since other
                            // removals may have moved it.
                            adapter.remove(object);
                            if (response.has("text")) {
                                // The server's message, when present, appears as a toast after the
                                // card is removed.
                                Helper.toast(response.getString("text"));
                            }
                        }));
                    });

                    holder.mBanButton.setOnClickListener(v -> {
                        holder.mProgress.setVisibility(View.VISIBLE);
                        // Ban goes to banPhoto with the same photo id and removes the card the
                        // same way.
                        NetHelper.getUserApi().banPhoto(photoId).enqueue(new RetryCallback<>(getActivity(), response -> {
                            adapter.remove(object);
                            if (response.has("text")) {
                                Helper.toast(response.getString("text"));
                            }
                        }));
                    });

                    // The ban option needs an admin and an active owner; after onConfirm sets
                    // active to 0 the rebind takes the else branch.
                    if (Settings.isAdmin() && object.getJSONObject("user").optInt("active") == 1) {
                        holder.itemView.setOnLongClickListener(v -> {
                            if (getActivity() != null)
                                ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), object);
                            // Returning false leaves the long press unconsumed.
                            return false;
                        });
                    } else {
                        // Reused holders must drop a listener set for an earlier item that met the
                        // condition.
                        holder.itemView.setOnLongClickListener(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Handles only "ban-user"; other types do nothing. The owner id to ban and the photo id of the
     * row come from data.
     */
    @Override
    public void onConfirm(JSONObject data, String type) {
        switch (type) {
            case "ban-user": {
                // The dialog stays up until the completion below dismisses it.
                ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
                ActionHelper.banUserAction(getActivity(), data.optInt("owner_id"), () -> {
                    try {
                        // A dismiss that throws, for example once the activity is gone, is caught
                        // so the list update still runs.
                        progress.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The row is found by its photo id, since rows may have been removed
                        // since the long press; a row no longer listed is left alone.
                        int position = adapter.indexOf("id", data.optLong("id"));
                        if (position >= 0) adapter.getItems().get(position).getJSONObject("user").put("active", 0);
                        // Rebinding the whole list re-checks the long-press condition for every
                        // card.
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                break;
            }
        }
    }

    /**
     * Falls back to the application context once the fragment is detached, so string lookups in
     * late callbacks still work.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        } else {
            return App.getContext();
        }
    }

    /**
     * Exposes this tab's adapter through RecyclerTab; null before onViewCreated.
     */
    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }
}
