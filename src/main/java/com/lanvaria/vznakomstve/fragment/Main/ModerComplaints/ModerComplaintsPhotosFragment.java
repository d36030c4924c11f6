/*
 * Shows a list of photo complaints for moderation, loaded in pages, and lets the moderator dismiss
 * a complaint, or block or ban the photo through it. Each request passes the loader's current item
 * count. Each complaint item is then joined with its user and photo records, taken from lookup
 * maps in the same response, before the adapter gets it. Binding fills a row from the joined item
 * and sets click handlers that keep that row's ids and the item itself. Each action handler shows
 * the row's spinner and calls the server; on success it removes the item and toasts any server
 * message.
 */
package com.lanvaria.vznakomstve.fragment.Main.ModerComplaints;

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
import com.lanvaria.vznakomstve.fragment.Main.Dialog.PhotosDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.ProfileDialogFragment;
import com.lanvaria.vznakomstve.holder.ModerComplaintsPhotosViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerComplaintsPhotosFragment extends Fragment implements RecyclerTab {

    /**
     * Built in onViewCreated and used by the action callbacks to remove handled rows; it is null
     * until the view exists.
     */
    private RecyclerLoaderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader asks the server for complaints, passing how many items it already holds, so a
        // list of 20 items sends 20. RecyclerRetryCallback hands the response to loader.addItems,
        // which reads the "items" array and runs each element through the mapper below.
        adapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh),
                loader -> NetHelper.getUserApi()
                        .getComplaints(loader.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), loader,
                                response -> loader.addItems(response, "items", item -> {
                                    try {
                                        // usersItems and photosItems are objects keyed by id as a
                                        // string, and each entry is an array whose first element
                                        // is the record; an item with owner_id 7 gets
                                        // usersItems["7"][0] stored under "user".
                                        item.put("user", response.getJSONObject("usersItems").getJSONArray(item.getString("owner_id")).getJSONObject(0));
                                        item.put("photo", response.getJSONObject("photosItems").getJSONArray(item.getString("photo_id")).getJSONObject(0));
                                    } catch (JSONException e) {
                                        // A missing key or an empty array throws; the item is
                                        // still returned and keeps only the joins made before the
                                        // throw.
                                        e.printStackTrace();
                                    }
                                    return item;
                                })
                        )),
                false) {
            // The row view is inflated without attaching it to the parent, because RecyclerView
            // attaches holder views itself.
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerComplaintsPhotosViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.holder_moder_complaints_photos,
                                parent,
                                false
                        )
                );
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject object) {
                // bind runs again each time a holder is reused, so every view state and listener
                // below is set on each call, not once.
                ModerComplaintsPhotosViewHolder viewHolder = (ModerComplaintsPhotosViewHolder) holder;
                try {
                    BindHelper.userData(getActivity(), viewHolder, object.getJSONObject("user"));
                    // ctx() is used so the format string can still be read if the fragment is
                    // detached when a row binds.
                    BindHelper.datetime(viewHolder.mDatetime, object.optString("datetime"), ctx().getString(R.string.datetime));
                    JSONObject photo = object.getJSONObject("photo");
                    BindHelper.photo(viewHolder.mPhoto, photo, "big", getContext());
                    // The ids are read into locals before the listeners are set, so each lambda
                    // keeps the values of the row it was bound for.
                    int complaintId = object.getInt("id");
                    int ownerId = photo.getInt("owner_id");
                    int photoId = photo.getInt("id");
                    // A reused holder may still show the spinner from an action on another item,
                    // so the spinner is hidden on every bind.
                    viewHolder.mProgress.setVisibility(View.GONE);
                    // The photo dialog opens on the child fragment manager, and the profile dialog
                    // below opens on the activity's. showNow commits at once and can throw, so a
                    // failure is logged and does not crash.
                    viewHolder.mPhoto.setOnClickListener(v -> {
                        try {
                            PhotosDialogFragment.newInstance(
                                    ownerId,
                                    photoId
                            ).showNow(getChildFragmentManager(), "photos");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    });
                    viewHolder.mProfileButton.setOnClickListener(v -> {
                        // getActivity() is null once the fragment is detached, and then the click
                        // does nothing.
                        if (getActivity() != null) {
                            try {
                                ProfileDialogFragment.newInstance(
                                        ownerId
                                ).showNow(getActivity().getSupportFragmentManager(), "profile");
                            } catch (Exception e) {
                                Helper.logException(e, true);
                            }
                        }
                    });
                    // Dismisses the complaint through ignoreComplaint; the three action buttons
                    // differ only in which endpoint they call with complaintId.
                    viewHolder.mApproveButton.setOnClickListener(v -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi()
                                .ignoreComplaint(complaintId)
                                .enqueue(new RetryCallback<>(
                                        getActivity(),
                                        response -> {
                                            // The row is found by its item when the response
                                            // arrives, so rows removed meanwhile do not shift the
                                            // target; the spinner is not hidden on success because
                                            // the row itself goes away.
                                            adapter.remove(object);
                                            // The server message is optional and is toasted only
                                            // when "text" is present.
                                            if (response.has("text")) {
                                                Helper.toast(response.getString("text"));
                                            }
                                        }
                                ));
                    });
                    // Blocks the photo through blockPhotoByComplaint, with the same spinner,
                    // removal and toast handling.
                    viewHolder.mRemoveButton.setOnClickListener(v -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi()
                                .blockPhotoByComplaint(complaintId)
                                .enqueue(new RetryCallback<>(
                                        getActivity(),
                                        response -> {
                                            adapter.remove(object);
                                            if (response.has("text")) {
                                                Helper.toast(response.getString("text"));
                                            }
                                        }
                                ));
                    });
                    // Bans through banPhotoByComplaint, with the same response handling.
                    viewHolder.mBanButton.setOnClickListener(v -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi()
                                .banPhotoByComplaint(complaintId)
                                .enqueue(new RetryCallback<>(
                                        getActivity(),
                                        response -> {
                                            adapter.remove(object);
                                            if (response.has("text")) {
                                                Helper.toast(response.getString("text"));
                                            }
                                        }
                                ));
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
    }

    /**
     * Returns null if called before onViewCreated has run.
     */
    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }

    /**
     * Falls back to the application context when getContext() is null, as it is while the fragment
     * is not attached.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }
}
