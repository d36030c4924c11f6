/*
 * Shows a paged grid of photos from the active-photos request, each card offering approve, remove
 * and ban actions. onViewCreated builds a loader adapter whose load step fetches a page and joins
 * each photo onto its owner's user and info records from the same response; bind fills a card from
 * that joined item and wires its buttons. A successful moderation call removes the card by its
 * item object. For admins, a long press on an active user's card opens a ban confirmation whose
 * answer arrives in onConfirm, which marks the user inactive and rebinds the list.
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
import com.lanvaria.vznakomstve.holder.ModerPhotosActiveViewHolder;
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

public class ModerPhotosActiveFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Set in onViewCreated and shared by bind, the moderation callbacks and onConfirm; it stays
     * null until the view has been created.
     */
    private RecyclerLoaderAdapter adapter;

    /**
     * The grid layout supplies the swipeRefresh view handed to the adapter and the recycler it is
     * attached to.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The loader asks for active photos, passing how many items the adapter already holds, and
        // the retry callback appends the response's "items" array, each item passed through the
        // join below before it is added.
        adapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), recyclerLoaderAdapter ->
                NetHelper.getUserApi().getActivePhotos(recyclerLoaderAdapter.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), recyclerLoaderAdapter, object ->
                                recyclerLoaderAdapter.addItems(object, "items", item -> {
                                    try {
                                        // Owners are sent apart from photos: usersItems and
                                        // infoItems are keyed by the owner id as a string, each
                                        // mapping to an array whose first object is taken, so for
                                        // owner_id 42 the user is usersItems["42"][0]; an empty
                                        // array gives null here.
                                        item.put("user", object.getJSONObject("usersItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                                        item.put("info", object.getJSONObject("infoItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                                    } catch (JSONException e) {
                                        // If a lookup fails the item is still returned, keeping a
                                        // user that was set before the info lookup failed.
                                        e.printStackTrace();
                                    }

                                    return item;
                                })
                        )),
                false
        ) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                // Every row is built from this one card layout, which is what lets bind cast to
                // this holder type.
                return new ModerPhotosActiveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_moder_photos_active, parent, false));
            }

            // Runs on every bind of a reused holder, so each listener is set anew and captures
            // this item's object and ids rather than those of the photo the holder showed before.
            @Override
            protected void bind(RecyclerView.ViewHolder viewHolder, JSONObject object) {
                ModerPhotosActiveViewHolder holder = (ModerPhotosActiveViewHolder) viewHolder;

                try {
                    // An item without a user object throws here, which ends the bind at its first
                    // step.
                    BindHelper.userData(getActivity(), holder, object.getJSONObject("user"));
                    BindHelper.datetime(holder.mDatetime, object.optString("datetime"), ctx().getString(R.string.datetime));



                    if (object.optJSONObject("info") != null) {
                        // The line is the text BindHelper builds from the user, followed by the
                        // info record's country in parentheses.
                        holder.mInfo.setText(BindHelper.getInfo(object.getJSONObject("user"), ctx()) + " (" + object.optJSONObject("info").optString("country") + ")");
                        holder.mInfo.setVisibility(View.VISIBLE);
                    }

                    // The owner's banned_photos value is shown as text, as the server sent it.
                    holder.mBannsCount.setText(object.getJSONObject("user").optString("banned_photos"));

                    BindHelper.photo(holder.mPhoto, object, "big", getContext());

                    // The photo id goes to the moderation calls, the pair (ownerId, photoId) to the
                    // photo viewer.
                    final int photoId = object.getInt("id");
                    final int ownerId = object.getInt("owner_id");

                    // Hiding the spinner on every bind clears the pending state a button press may
                    // have left on a reused holder.
                    holder.mProgress.setVisibility(View.GONE);
                    holder.mPhoto.setOnClickListener(v -> {
                        try {
                            // showNow adds the viewer at once; an exception here, such as the one
                            // thrown after the fragment's state is saved, is logged instead of
                            // crashing.
                            PhotosDialogFragment.newInstance(ownerId, photoId).showNow(getChildFragmentManager(), "photos");
                        } catch (Exception ex) {
                            Helper.logException(ex, true);
                        }
                    });

                    holder.mApproveButton.setOnClickListener(v -> {
                        // The spinner marks the card as pending while the request is in flight.
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().approvePhoto(photoId).enqueue(new RetryCallback<>(getActivity(), response -> {
                            // The card is found by its item at response time, because earlier
                            // removals may have shifted it and the holder been rebound.
                            adapter.remove(object);
                            if (response.has("text")) {
                                // Any message the server sends back is shown as a toast once the
                                // card is gone.
                                Helper.toast(response.getString("text"));
                            }
                        }));
                    });

                    holder.mRemoveButton.setOnClickListener(v -> {
                        // Remove sends the photo id to blockPhoto and otherwise works like
                        // approve.
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().blockPhoto(photoId).enqueue(new RetryCallback<>(getActivity(), response -> {
                            adapter.remove(object);
                            if (response.has("text")) {
                                Helper.toast(response.getString("text"));
                            }
                        }));
                    });

                    holder.mBanButton.setOnClickListener(v -> {
                        // Ban sends the photo id to banPhoto and also drops the card on success.
                        holder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().banPhoto(photoId).enqueue(new RetryCallback<>(getActivity(), response -> {
                            adapter.remove(object);
                            if (response.has("text")) {
                                Helper.toast(response.getString("text"));
                            }
                        }));
                    });

                    // Only active users can be banned; after a ban onConfirm sets "active" to 0
                    // and the rebind drops this condition and the listener with it.
                    if (Settings.isAdmin() && object.getJSONObject("user").optInt("active") == 1) {
                        holder.itemView.setOnLongClickListener(v -> {
                            if (getActivity() != null)
                                ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), object);
                            // Returning false leaves the long press unconsumed.
                            return false;
                        });
                    } else {
                        // Clearing matters because holders are reused: a card for an inactive
                        // user, or any card for a non-admin, must not keep a listener set for an
                        // earlier item.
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
     * Only "ban-user" is acted on; any other type falls through with no effect. data is read for
     * its owner_id, the user to ban, and its id, the photo row to update.
     */
    @Override
    public void onConfirm(JSONObject data, String type) {
        switch (type) {
            case "ban-user": {
                // The dialog stays up until banUserAction's completion runs and dismisses it.
                ProgressDialog progress = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));
                ActionHelper.banUserAction(getActivity(), data.optInt("owner_id"), () -> {
                    try {
                        // A failed dismiss, for instance once the activity has gone, is caught so
                        // the list update below still happens.
                        progress.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The row is found by its photo id, since rows may have been removed
                        // since the long press; a row no longer listed is left alone.
                        int position = adapter.indexOf("id", data.optLong("id"));
                        if (position >= 0) adapter.getItems().get(position).getJSONObject("user").put("active", 0);
                        // The whole list is rebound, which re-checks the long-press condition on
                        // every visible card.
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
     * Returns the fragment's context while attached and the application context otherwise, so
     * string lookups in late callbacks still have a context.
     */
    private Context ctx() {
        if (getContext() != null) {
            return getContext();
        } else {
            return App.getContext();
        }
    }

    /**
     * Lets callers of RecyclerTab reach this tab's adapter; null before onViewCreated.
     */
    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }

}
