/*
 * Lists the blocked users in a paged grid and lets each one be unblocked. The loader lambda
 * fetches the next page from the user API, using the adapter's item count as the offset. The
 * anonymous adapter subclass builds a holder for each row and binds the user data, the date and a
 * remove button. A successful removal request takes that row out of mAdapter.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.holder.BlacklistsViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistFragment extends AbstractDrawerFragment
{
    /**
     * Set once in onViewCreated; the remove callback reaches the adapter through this field.
     */
    private RecyclerLoaderAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_recycler_grid,
                container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mySupportActionBar(R.string.title_blacklist);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh),
                (AbstractJsonRecyclerLoaderAdapter adapter) ->
        {
            // The count already held is sent as the offset, so with 20 rows loaded the next
            // request starts at 20.
            int offset = adapter.getTotalItemCount();
            NetHelper.getUserApi().getBlacklist(offset)
                    .enqueue(new RecyclerRetryCallback(getActivity(), adapter,
                            (JSONObject object) ->
                    {
                        // The arguments name the row list "items", the user map "usersItems", the
                        // row's "user_id" key and the "user" key that bind later reads the user
                        // object from.
                        adapter.addItems(object, "items",
                                "usersItems", "user_id", "user");
                    }));
        })
        {
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent)
            {
                return new BlacklistsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_blacklist, parent, false));
            }

            protected void bind(RecyclerView.ViewHolder holder, JSONObject object)
            {
                BlacklistsViewHolder h = (BlacklistsViewHolder) holder;
                try
                {
                    BindHelper.userData(getActivity(), h, object.getJSONObject("user"));
                    BindHelper.datetime(h.mDatetime, object.optString("datetime"), ctx().getString(R.string.datetime));
                    // Captured for the click lambda, which sends it to removeBlacklist.
                    final int id = object.getInt("id");

                    // Holders are recycled, so any spinner a previous row left visible is hidden
                    // on every bind.
                    h.mProgress.setVisibility(View.GONE);
                    h.mRemoveButton.setOnClickListener(v ->
                    {
                        h.mProgress.setVisibility(View.VISIBLE);
                        NetHelper.getUserApi().removeBlacklist(id)
                                .enqueue(new RetryCallback<>(getActivity(), obj ->
                                {
                                    // The row is found by its item when the reply arrives, so it
                                    // follows earlier removals; the spinner is not hidden on
                                    // failure.
                                    mAdapter.remove(object);
                                }));
                    });
                } catch(JSONException e) {
                    // A malformed row is logged and left partly bound rather than stopping the
                    // list.
                    e.printStackTrace();
                }
            }
        };
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setAdapter(mAdapter);
    }

    /**
     * Falls back to the application context when the fragment is detached and getContext returns
     * null, so string lookups in callbacks still work.
     */
    private Context ctx()
    {
        return getContext() != null ? getContext() : App.getContext();
    }
}
