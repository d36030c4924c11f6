/*
 * Shows new users in a grid that loads page by page through RecyclerLoaderAdapter. Each load first
 * reads the stored filter settings, takes sex, country and city from the "new" entry and requests
 * the next page, passing the adapter's total item count. The options menu opens
 * FilterDialogFragment with the stored settings, and its onSave stores the new filter and reloads
 * the list from scratch.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.FilterDialogFragment;
import com.lanvaria.vznakomstve.holder.UserViewHolder;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.helper.BindHelper;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NewUsersFragment extends AbstractDrawerFragment implements FilterDialogFragment.Listener{

    // Filter type
    public static final String FILTER_TYPE_NEW = "new";

    // Adapter
    private RecyclerLoaderAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide the swipeRefresh and recycler views used in onViewCreated.
        return inflater.inflate(R.layout.fragment_recycler_grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mySupportActionBar(R.string.title_new_users);
        // Without this call onCreateOptionsMenu is never invoked and the filter item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adapter for users
        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), adapter ->
                Settings.getFilterSettings(settings -> {
                    // Filter sex, country id, city id (default 0)
                    String sex = "0", countryId = "0", cityId = "0";
                    // A missing key throws, and every field not read yet stays "0": with sex and
                    // country_id present but no city object, the request is sent with cityId "0".
                    try {
                        JSONObject object = settings.getJSONObject(FILTER_TYPE_NEW);
                        sex = object.getString("sex");
                        countryId = object.getString("country_id");
                        cityId = object.getJSONObject("city").getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Load
                    NetHelper.getUserApi().getNewUsers(sex, countryId, cityId, adapter.getTotalItemCount())
                            .enqueue(new RecyclerRetryCallback(getActivity(), adapter,
                                    json -> adapter.addItems(json, "items")));
                }, () -> mAdapter.setLoading(false), getActivity())) {
            @NonNull
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(@NonNull ViewGroup parent) {
                // Each cell is a holder_user view wrapped in UserViewHolder, which bind casts
                // back.
                return new UserViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_user, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject item) {
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                // BindHelper fills the cell from the item JSON, using the activity as context.
                BindHelper.userData(getActivity(), userViewHolder, item);
            }
        };

        // Recycler
        ((RecyclerView) view.findViewById(R.id.recycler)).setAdapter(mAdapter);
    }

    // Event from dialog -> filter
    @Override
    public void onSave(String sex, String countryId, String cityId, String cityTitle) {
        // The loader reads the stored "new" filter, so it is updated before the list reloads.
        Settings.updateFilterSettings(FILTER_TYPE_NEW, sex, countryId, cityId, cityTitle);
        // mAdapter already exists here because the dialog can only be opened after onViewCreated
        // has run.
        mAdapter.reload();
    }

    // Create options menu
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The top-users screen uses the same menu, and its openFilter item leads to filter().
        inflater.inflate(R.menu.fragment_options_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Options menu selected
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.openFilter){
            // Show filter
            filter();
            return true;
        }
        // Any other item goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    // Show filter dialog
    private void filter(){
        // The dialog receives every stored filter entry, along with FILTER_TYPE_NEW, so it edits
        // the "new" entry and reports back through onSave.
        Settings.getFilterSettings(json -> {
            try {
                // showNow commits at once and throws if the fragment state was already saved; that
                // failure, like any other, is logged instead of crashing the screen.
                FilterDialogFragment.newInstance(json, FILTER_TYPE_NEW).showNow(getChildFragmentManager(), "dialog");
            }catch (Exception e){
                Helper.logException(e, true);
            }
        });
    }
}
