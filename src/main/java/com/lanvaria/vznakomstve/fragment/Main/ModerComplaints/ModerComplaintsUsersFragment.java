/*
 * Shows a list of complaints about users, loaded in pages, and lets the moderator dismiss a
 * complaint or ban through it. Each item's owner_id and user_id are both looked up in the
 * response's usersItems map, so a row holds two user records. The "owner" record is bound to the
 * header by userData, and the "user" record is bound field by field into a second block. Binding
 * also turns the numeric reason into a string, shows the comment only when it is not empty, and
 * sets a button that opens the last messages for the two ids. A successful action removes the item
 * and toasts any server text.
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
import com.lanvaria.vznakomstve.fragment.Main.Dialog.LastMessagesDialogFragment;
import com.lanvaria.vznakomstve.holder.ModerComplaintsUsersViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerComplaintsUsersFragment extends Fragment implements RecyclerTab {

    /**
     * Built in onViewCreated and used by the action callbacks to remove handled rows; it is null
     * until then.
     */
    private RecyclerLoaderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes the loader's current item count with each request, and joins each returned item
        // before it is added.
        adapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh),
                loader -> NetHelper.getUserApi()
                        .getUserComplaints(loader.getTotalItemCount())
                        .enqueue(new RecyclerRetryCallback(getActivity(), loader,
                                response -> loader.addItems(response, "items", item -> {
                                    try {
                                        // Both lookups use usersItems, keyed by the id as a
                                        // string, and take the first entry of the array; owner_id
                                        // 3 and user_id 9 read usersItems["3"][0] and
                                        // usersItems["9"][0].
                                        item.put("owner", response.getJSONObject("usersItems").getJSONArray(item.getString("owner_id")).getJSONObject(0));
                                        item.put("user", response.getJSONObject("usersItems").getJSONArray(item.getString("user_id")).getJSONObject(0));
                                    } catch (JSONException e) {
                                        // If a lookup throws, the item is still added and keeps
                                        // only the join made before the error.
                                        e.printStackTrace();
                                    }
                                    return item;
                                })
                        )),
                false) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new ModerComplaintsUsersViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.holder_moder_complaints_users,
                                parent,
                                false
                        )
                );
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject object) {
                // bind runs each time a holder is reused, so all view state and listeners are set
                // again on each call.
                ModerComplaintsUsersViewHolder viewHolder = (ModerComplaintsUsersViewHolder) holder;
                try {
                    BindHelper.userData(getActivity(), viewHolder, object.getJSONObject("owner"));
                    BindHelper.datetime(viewHolder.mDatetime, object.optString("datetime"), ctx().getString(R.string.datetime));
                    // Reasons 0 to 4 each pick their own string; any other value matches no case
                    // and leaves mReason as it was.
                    switch (object.getInt("reason")) {
                        case 0:
                            viewHolder.mReason.setText(R.string.info_user_complaint_reason0);
                            break;
                        case 1:
                            viewHolder.mReason.setText(R.string.info_user_complaint_reason1);
                            break;
                        case 2:
                            viewHolder.mReason.setText(R.string.info_user_complaint_reason2);
                            break;
                        case 3:
                            viewHolder.mReason.setText(R.string.info_user_complaint_reason3);
                            break;
                        case 4:
                            viewHolder.mReason.setText(R.string.info_user_complaint_reason4);
                            break;
                    }
                    // getString requires the "comment" key, so a missing key throws and ends bind.
                    // An empty comment hides the view, so a reused row does not show an older
                    // text.
                    if (!object.getString("comment").isEmpty()) {
                        viewHolder.mComment.setText(object.getString("comment"));
                        viewHolder.mComment.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mComment.setVisibility(View.GONE);
                    }
                    // The second user is bound helper by helper, not through userData, and
                    // defaultClickListener sets the click handler on mUser.
                    JSONObject user = object.getJSONObject("user");
                    BindHelper.name(viewHolder.mNameUser, user);
                    BindHelper.info(viewHolder.mInfoUser, user, getContext());
                    BindHelper.vip(viewHolder.mVipUser, user);
                    BindHelper.status(getActivity(), viewHolder.mStatusIconUser, viewHolder.mStatusTextUser, user);
                    BindHelper.reputation(viewHolder.mReputationUser, user);
                    BindHelper.photosCount(viewHolder.mPhotosCountUser, user);
                    BindHelper.smallUserAvatar(viewHolder.mAvatarUser, user, getActivity());
                    BindHelper.defaultClickListener(viewHolder.mUser, user, getActivity());
                    // userId comes from the joined record's id, while ownerId is read from the
                    // complaint's own owner_id field; the dialog captures both.
                    int userId = user.getInt("id");
                    int ownerId = object.getInt("owner_id");
                    int complaintId = object.getInt("id");
                    // Hidden on every bind, because a reused holder may still show the spinner
                    // from an action on another item.
                    viewHolder.mProgress.setVisibility(View.GONE);
                    // showNow commits the dialog at once on the child fragment manager; any
                    // exception, such as one from committing after state is saved, is logged, not
                    // thrown.
                    viewHolder.mShowLastMessagesButton.setOnClickListener(v -> {
                        try {
                            LastMessagesDialogFragment.newInstance(
                                    userId,
                                    ownerId
                            ).showNow(getChildFragmentManager(), "dialog");
                        } catch (Exception e) {
                            Helper.logException(e, true);
                        }
                    });
                    // Dismisses the complaint through ignoreUserComplaint; the spinner is shown
                    // for the request and is not hidden in the success handler.
                    viewHolder.mIgnoreButton.setOnClickListener(v -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi()
                                .ignoreUserComplaint(complaintId)
                                .enqueue(new RetryCallback<>(
                                        getActivity(),
                                        response -> {
                                            // The row is found by its item when the response
                                            // arrives, so the right row is removed even if the
                                            // list changed during the request.
                                            adapter.remove(object);
                                            // The toast is shown only when the response includes a
                                            // "text" message.
                                            if (response.has("text")) {
                                                Helper.toast(response.getString("text"));
                                            }
                                        }
                                ));
                    });
                    // Bans through banUserByComplaint with complaintId, with the same handling as
                    // the ignore action.
                    viewHolder.mBanButton.setOnClickListener(v -> {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi()
                                .banUserByComplaint(complaintId)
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
                    // Binding stops at the failing step, and the error is only printed.
                    e.printStackTrace();
                }
            }
        };
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
    }

    /**
     * Null until onViewCreated has built the adapter.
     */
    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returns the application context when getContext() is null, as it is while the fragment is
     * detached.
     */
    private Context ctx() {
        return getContext() != null ? getContext() : App.getContext();
    }
}
