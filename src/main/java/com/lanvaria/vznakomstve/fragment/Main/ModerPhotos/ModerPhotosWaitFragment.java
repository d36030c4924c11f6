/*
 * A moderation queue of photos waiting for review, shown as a grid of cards. Pages are fetched
 * from the user API and each photo is joined with its owner's user and info records before the
 * adapter binds it. Each card can approve, block or ban the photo; each call removes the card when
 * the server replies. Admins can long-press a card to ban its owner through a confirm dialog. The
 * dialog calls back into onConfirm, which marks the owner inactive in the list.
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
import com.lanvaria.vznakomstve.holder.ModerPhotosWaitViewHolder;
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

public class ModerPhotosWaitFragment extends Fragment implements RecyclerTab, ConfirmDialogFragment.Listener {

    /**
     * Created in onViewCreated; the card button callbacks and onConfirm read it, so none of them
     * can run before the view exists.
     */
    private RecyclerLoaderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loaded item count is sent as the offset; for example, with 40 cards loaded, the next
        // request starts at 40.
        adapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), loader -> NetHelper.getUserApi().getWaitPhotos(
                loader.getTotalItemCount()
        ).enqueue(new RecyclerRetryCallback(getActivity(), loader, response ->
                loader.addItems(response, "items", item -> {
                    try {
                        // usersItems and infoItems map an owner id, as a string, to an array whose
                        // first object is used. If that array is empty, optJSONObject gives null
                        // and put leaves the key out.
                        item.put("user", response.getJSONObject("usersItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                        item.put("info", response.getJSONObject("infoItems").getJSONArray(item.getString("owner_id")).optJSONObject(0));
                    } catch (JSONException e) {
                        // If the owner id or its entry is missing, the item is still kept, with
                        // whatever keys were set before the throw; bind then stops at the first
                        // missing "user".
                        e.printStackTrace();
                    }
                    return item;
                }))), false) {

            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerPhotosWaitViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_moder_photos_wait, parent, false));
            }

            @Override
            protected void bind(@NonNull RecyclerView.ViewHolder holder, @NonNull JSONObject json) {
                ModerPhotosWaitViewHolder viewHolder = (ModerPhotosWaitViewHolder) holder;

                try {
                    // A missing "user" throws here, and the catch at the end skips the rest of the
                    // binding for this card.
                    BindHelper.userData(getActivity(), viewHolder, json.getJSONObject("user"));
                    BindHelper.datetime(viewHolder.mDatetime, json.optString("datetime"), ctx().getString(R.string.datetime));

                    if (json.optJSONObject("info") != null) {
                        // Builds the user's info text with the country in brackets, for example
                        // "<info> (country)"; this only happens when an info record was joined.
                        viewHolder.mInfo.setText(BindHelper.getInfo(json.getJSONObject("user"), ctx()) + " (" + json.optJSONObject("info").optString("country") + ")");
                        viewHolder.mInfo.setVisibility(View.VISIBLE);
                    }

                    viewHolder.mBannsCount.setText(json.getJSONObject("user").optString("banned_photos"));

                    BindHelper.photo(viewHolder.mPhoto, json, "big", getContext());

                    // Captured once, so all three action buttons act on the photo this card was
                    // bound to.
                    int photoId = json.getInt("id");

                    // Cleared on every bind; each action button shows the spinner again while its
                    // request is pending.
                    viewHolder.mProgress.setVisibility(View.GONE);
                    viewHolder.mPhoto.setOnClickListener(view -> {
                        try {
                            // The proxied "big" URL is put into a reverse-image search query and
                            // opened with ACTION_VIEW.
                            String photoUrl = Settings.proxyPhoto(json.getString("big"));
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/searchbyimage?client=app&image_url=" + photoUrl)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                    viewHolder.mApproveButton.setOnClickListener(view -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);

                        NetHelper.getUserApi().approvePhoto(
                                photoId
                        ).enqueue(new RetryCallback<JSONObject>(getActivity(), result -> {
                            // The card is found by its item when the reply arrives, so earlier
                            // removals in the list are accounted for; a card that has since left
                            // the adapter is not found and nothing is removed.
                            adapter.remove(json);
                            if (result.has("text")) {
                                Helper.toast(result.getString("text"));
                            }
                        }));
                    });
                    viewHolder.mRemoveButton.setOnClickListener(view -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);

                        NetHelper.getUserApi().blockPhoto(
                                photoId
                        ).enqueue(new RetryCallback<JSONObject>(getActivity(), result -> {
                            // Same flow as approve: the card is looked up by its item when the
                            // reply comes, and any "text" in the reply is shown as a toast.
                            adapter.remove(json);
                            if (result.has("text")) {
                                Helper.toast(result.getString("text"));
                            }
                        }));
                    });
                    viewHolder.mBanButton.setOnClickListener(view -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);

                        NetHelper.getUserApi().banPhoto(photoId).enqueue(new RetryCallback<JSONObject>(getActivity(), result -> {
                            // Same flow as the other two actions, using the ban endpoint.
                            adapter.remove(json);
                            if (result.has("text")) {
                                Helper.toast(result.getString("text"));
                            }
                        }));
                    });

                    // Only admins get the long-press ban, and only for owners still active; after
                    // a ban onConfirm sets "active" to 0 so a rebind drops it and its listener.
                    if (Settings.isAdmin() && json.getJSONObject("user").optInt("active") == 1) {
                        viewHolder.itemView.setOnLongClickListener(view -> {
                            if (getActivity() != null) {
                                ActionHelper.banUserConfirm(getActivity(), getChildFragmentManager(), json);
                            }
                            // Returning false leaves the long click unconsumed.
                            return false;
                        });
                    } else {
                        // Recycled holders would otherwise keep a listener left over from an
                        // earlier card.
                        viewHolder.itemView.setOnLongClickListener(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        ((RecyclerView) view.findViewById(R.id.recycler)).setAdapter(adapter);
    }

    @Override
    public void onConfirm(JSONObject data, String tag) {
        // Only the "ban-user" tag is handled; other tags do nothing.
        switch (tag) {
            case "ban-user":
                ProgressDialog progressDialog = Helper.showProgressDialog(getActivity(), ctx().getString(R.string.progress_loading));

                // "owner_id" and the photo "id" come from the item JSON passed to the confirm
                // dialog; the row is found by that id when the ban is done.
                ActionHelper.banUserAction(getActivity(), data.optInt("owner_id"), () -> {
                    try {
                        // Any error while dismissing is only logged, so the list update below
                        // still runs.
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // If the card was removed while the ban was running, indexOf returns a
                        // negative value and no item is changed. The refresh still rebinds the
                        // visible cards.
                        int position = adapter.indexOf("id", data.optLong("id"));
                        if (position >= 0) adapter.getItems().get(position).getJSONObject("user").put("active", 0);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                break;
        }
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }

    /**
     * Falls back to the application context when the fragment is detached, so string lookups in
     * late callbacks still work.
     */
    private Context ctx() {
        return (getContext() != null ? getContext() : App.getContext());
    }
}
