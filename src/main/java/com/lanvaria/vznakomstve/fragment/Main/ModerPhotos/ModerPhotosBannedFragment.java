/*
 * Shows a paged grid of photos from the banned-photos request, each card offering only an approve
 * action. onViewCreated builds a loader adapter whose load step fetches a page and attaches each
 * photo's owner user and info records from the same response; bind fills a card and wires its
 * actions. Tapping a photo opens a web image search for it instead of the in-app viewer. A
 * successful approve removes the card, and for admins a long press on an active user's card leads
 * through a confirmation to onConfirm, which bans the owner and marks the row inactive.
 */
package com.lanvaria.vznakomstve.fragment.Main.ModerPhotos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.lanvaria.vznakomstve.holder.ModerPhotosBannedViewHolder;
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

public class ModerPhotosBannedFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Assigned in onViewCreated and read by bind, the approve callback and onConfirm; null before
     * that.
     */
    private RecyclerLoaderAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    /**
     * The adapter is built here, then attached to the recycler as the last step.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each load passes the adapter's current total item count to the request and appends the
        // joined items from the response.
        adapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), recyclerLoaderAdapter ->
                NetHelper.getUserApi().getBannedPhotos(recyclerLoaderAdapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), recyclerLoaderAdapter, object ->
                                recyclerLoaderAdapter.addItems(object, "items", item -> {
                                    try {
                                        // The owner id, as a string, picks an array in usersItems
                                        // and infoItems whose first object is attached; an owner
                                        // id of 5 reads usersItems["5"][0].
                                        item.put("user", object.getJSONObject("usersItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                                        item.put("info", object.getJSONObject("infoItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                                    } catch (JSONException e) {
                                        // A failed lookup still lets the item through, with only
                                        // what was attached before the failure.
                                        e.printStackTrace();
                                    }

                                    return item;
                                })
                        )),
                false
        ) {
            // One card layout for every row, which is what the cast in bind relies on.
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerPhotosBannedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_moder_photos_banned, parent, false));
            }

            // Each bind resets every listener so a reused holder acts on this item, not the one it
            // showed before.
            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject object) {
                ModerPhotosBannedViewHolder holder = (ModerPhotosBannedViewHolder) viewHolder;

                try {
                    // An item without a user object throws here, ending the bind.
                    BindHelper.userData(getActivity(), holder, object.getJSONObject("user"));
                    BindHelper.datetime(holder.mDatetime, object.optString("datetime"), ctx().getString(R.string.datetime));
                    if (object.optJSONObject("info") != null) {
                        // The line joins BindHelper's text for the user with the country from the
                        // info record in parentheses.
                        holder.mInfo.setText(BindHelper.getInfo(object.getJSONObject("user"), ctx()) + " (" + object.optJSONObject("info").optString("country") + ")");
                        holder.mInfo.setVisibility(View.VISIBLE);
                    }
                    holder.mBannsCount.setText(object.getJSONObject("user").optString("banned_photos"));

                    BindHelper.photo(holder.mPhoto, object, "big", getContext());

                    // Only the photo id is kept, because tapping the photo opens a search rather
                    // than the in-app viewer that also needs the owner id.
                    final int photoId = object.getInt("id");

                    // The spinner is hidden on each bind so a reused holder does not keep a
                    // pending look.
                    holder.mProgress.setVisibility(View.GONE);
                    holder.mPhoto.setOnClickListener(v -> {
                        try {
                            // The big image address goes through Settings.proxyPhoto and is
                            // appended as the image_url parameter of a search address, which an
                            // ACTION_VIEW intent hands to an app that can open it.
                            String url = Settings.proxyPhoto(object.getString("big"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/searchbyimage?client=app&image_url=" + url));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

                    holder.mApproveButton.setOnClickListener(v -> {
                        // The spinner shows while the approve request is pending.
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().approvePhoto(photoId).enqueue(new RetryCallback<>(getActivity(), response -> {
                            // The card is found by its item when the response arrives, because
                            // earlier removals may have shifted it.
                            adapter.remove(object);
                            if (response.has("text")) {
                                // The server's message, when present, is shown as a toast after
                                // the card is removed.
                                Helper.toast(response.getString("text"));
                            }
                        }));
                    });

                    // The ban option needs an admin and an active owner; once onConfirm sets
                    // active to 0, the rebind clears it.
                    if (Settings.isAdmin() && object.getJSONObject("user").optInt("active") == 1) {
                        holder.itemView.setOnLongClickListener(v -> {
                            if (getActivity() != null)
                                ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), object);
                            // Returning false leaves the long press unconsumed.
                            return false;
                        });
                    } else {
                        // A reused holder must lose a listener set for an earlier item that met
                        // the condition.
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
     * Acts only on "ban-user"; other types do nothing. data gives the owner id to ban and the
     * photo id of the row to update.
     */
    @Override
    public void onConfirm(JSONObject data, String type) {
        switch (type) {
            case "ban-user": {
                // The progress dialog stays up until banUserAction's completion dismisses it.
                ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
                ActionHelper.banUserAction(getActivity(), data.optInt("owner_id"), () -> {
                    try {
                        // A dismiss that throws is caught so the row update below still runs.
                        progress.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The row is found by its photo id, since rows may have been removed
                        // since the long press; a row no longer listed is left alone.
                        int position = adapter.indexOf("id", data.optLong("id"));
                        if (position >= 0) adapter.getItems().get(position).getJSONObject("user").put("active", 0);
                        // The full rebind re-checks the long-press condition on every card.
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
     * Uses the application context once the fragment is detached, so string lookups in late
     * callbacks still work.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        } else {
            return App.getContext();
        }
    }

    /**
     * Exposes this tab's adapter through RecyclerTab; null until onViewCreated has run.
     */
    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }
}
