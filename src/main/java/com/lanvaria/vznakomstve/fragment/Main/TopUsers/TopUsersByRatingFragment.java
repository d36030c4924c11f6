/*
 * Shows a paged grid of top users ranked by rating, filtered by sex, country and city.
 * onCreateView inflates a layout that holds the swipeRefresh and recycler views. onViewCreated
 * builds a RecyclerLoaderAdapter whose load callback reads the "top" filter settings, requests the
 * next page from the user API and appends the response's "items" array. Each row is a
 * TopUsersRatingViewHolder filled with the shared user data plus its rating. getAdapter hands the
 * same adapter to RecyclerTab callers.
 */
package com.lanvaria.vznakomstve.fragment.Main.TopUsers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.holder.TopUsersRatingViewHolder;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TopUsersByRatingFragment extends Fragment implements RecyclerTab {
    /**
     * Assigned only in onViewCreated, so it is null until the view has been created.
     */
    private RecyclerLoaderAdapter mAdapter;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_grid, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The load lambda gets the adapter and asks Settings for the filter settings. The first
        // callback receives the settings and sends the request. The second callback only clears
        // the adapter's loading flag through mAdapter. The trailing false is passed to the adapter
        // constructor as given.
        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), adapter -> Settings.getFilterSettings(
                settings -> {
                    String sex = "0";

                    String city = "0";

                    String country = "0";

                    // Filter values that are missing keep their "0" default, each on its own
                    try {
                        // optString does not throw, but getJSONObject("top") throws if "top" is
                        // absent, before any assignment, so all three values stay "0". A missing
                        // city object or id throws only after sex and country are already set.
                        sex = settings.getJSONObject("top").optString("sex", "0");

                        country = settings.getJSONObject("top").optString("country_id", "0");

                        city = settings.getJSONObject("top").getJSONObject("city").getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The adapter's total item count is the last argument, so each request carries
                    // how many rows are already held. On success the callback appends the array
                    // found under the response's "items" key.
                    NetHelper.getUserApi().getTopUsersByRating(
                            sex, country, city, adapter.getTotalItemCount()
                    ).enqueue(new RecyclerRetryCallback(getActivity(), adapter, items ->
                            adapter.addItems(items, "items")));
                },
                () -> mAdapter.setLoading(false),
                getActivity()
        ), false) {
            public RecyclerView.ViewHolder getItemViewHolder (ViewGroup parent) {
                return new TopUsersRatingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_top_users_rating, parent, false));
            }

            // The cast depends on item rows being created by getItemViewHolder above.
            protected void bind (RecyclerView.ViewHolder viewHolder, JSONObject item) {
                TopUsersRatingViewHolder holder = (TopUsersRatingViewHolder) viewHolder;

                BindHelper.userData(TopUsersByRatingFragment.this.getActivity(), holder, item);

                BindHelper.rating(holder.mRating, item);
            }
        };

        ((RecyclerView) view.findViewById(R.id.recycler)).setAdapter(mAdapter);
    }

    @Override
    public AbstractJsonRecyclerLoaderAdapter getAdapter () {
        return mAdapter;
    }
}
