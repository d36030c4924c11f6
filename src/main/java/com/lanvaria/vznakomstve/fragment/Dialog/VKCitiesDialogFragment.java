/*
 * Lets the user search cities of one country through the VK API and pick one from a paged list.
 * Typing restarts a timer so the list reloads only after the user pauses, while submitting reloads
 * at once; each reload clears the adapter and triggers its loader, which requests the next page
 * using the current item count as the offset and appends the response's items. Tapping a row sends
 * the city id and title, plus the caller's key, to a listener taken from the parent fragment or
 * host context, then dismisses. The timer is cancelled on destroy so no reload fires afterwards.
 */
package com.lanvaria.vznakomstve.fragment.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.adapter.RecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.holder.VKCItiesViewHolder;
import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.callback.RecyclerRetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VKCitiesDialogFragment extends DialogFragment {
    private RecyclerLoaderAdapter mAdapter;
    private String mCountryId;
    private String mQuery;

    public interface Listener {
        void onSelectCity(KeyValueItem city, String key);
    }

    /**
     * Milliseconds of typing pause before a search reload runs.
     */
    private static final int DELAY = 800;
    private static final String ARG_COUNTRY_ID = "countryId";
    private static final String ARG_KEY = "key";

    /**
     * Handed back unchanged in onSelectCity so a host with several city fields can tell which one
     * to fill; null when the one-argument newInstance is used.
     */
    private String mKey;

    /**
     * Defaults used only when no arguments are set: an empty query and country "0".
     */
    public VKCitiesDialogFragment() {
        mQuery = "";
        mCountryId = "0";
    }

    public static VKCitiesDialogFragment newInstance(String countryId) {
        return VKCitiesDialogFragment.newInstance(countryId, null);
    }

    public static VKCitiesDialogFragment newInstance(String countryId, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_COUNTRY_ID, countryId);
        args.putString(ARG_KEY, key);
        VKCitiesDialogFragment fragment = new VKCitiesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Timer mTimer;
    private Listener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mListener = (Listener) parentFragment;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
        if (getArguments() != null) {
            // When arguments exist these overwrite the constructor defaults, even with null.
            mCountryId = getArguments().getString(ARG_COUNTRY_ID);
            mKey = getArguments().getString(ARG_KEY);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.dialog_vkcities, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SearchView searchView = view.findViewById(R.id.search);
        // Expands the search field immediately, so the user can type without tapping the icon
        // first.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting skips the debounce and reloads right away.
                mQuery = query.trim();
                load(0);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke cancels the pending reload: with keystrokes 300 ms apart only the
                // last one triggers a request, 800 ms after it.
                mQuery = query.trim();
                load(DELAY);
                return false;
            }
        });
        mAdapter = new RecyclerLoaderAdapter(view.findViewById(R.id.swipeRefresh), adapter -> {
            // Called by the adapter when it needs more rows; the current item count serves as the
            // offset, so each call asks for the rows after those already shown.
            NetHelper.getVK().getCities(
                    Settings.get().optString("vk_api_access_token"),
                    mCountryId,
                    mQuery,
                    adapter.getTotalItemCount(),
                    App.getLang()
            ).enqueue(new RecyclerRetryCallback(getActivity(), adapter, response -> adapter.addItems(
                    response.getJSONObject("response"),
                    "items"
            )));
        }) {
            @Override
            public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
                return new VKCItiesViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_vk_city, parent, false));
            }

            @Override
            protected void bind(RecyclerView.ViewHolder holder, JSONObject json) {
                VKCItiesViewHolder h = (VKCItiesViewHolder) holder;
                // Hosts get id "0" and an empty title if the response lacks those fields.
                h.mView.setOnClickListener(v -> {
                    if (VKCitiesDialogFragment.this.mListener != null) {
                        VKCitiesDialogFragment.this.mListener.onSelectCity(
                                new KeyValueItem(json.optString("id", "0"), json.optString("title", "")),
                                VKCitiesDialogFragment.this.mKey
                        );
                    }
                    try {
                        VKCitiesDialogFragment.this.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                h.mTitle.setText(json.optString("title"));
                // Visibility is reset first because holders are reused, and a row hidden for an
                // earlier city would otherwise stay hidden.
                h.mDescription.setVisibility(View.VISIBLE);
                // isNull is true for missing keys too: with neither region nor area the line is
                // hidden, with an area both are merged, and with only a region it is shown alone.
                if (json.isNull("region") && json.isNull("area")) {
                    h.mDescription.setVisibility(View.GONE);
                } else if (!json.isNull("area")) {
                    h.mDescription.setText(Helper.merge(
                            json.optString("region"),
                            json.optString("area")
                    ));
                } else {
                    h.mDescription.setText(json.optString("region"));
                }
            }
        };
        ((RecyclerView) view.findViewById(R.id.recycler)).setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // Stops a pending reload from running after the fragment is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    // Reloads the list after the given delay, dropping any reload still pending
    private void load(int delay) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A cancelled Timer cannot be rescheduled, so each call creates a new one.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's background thread, so adapter work is moved to the
                // UI thread, and it is skipped once the fragment has no activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Clearing comes before load so the new query's results replace the old
                        // list instead of being appended to it.
                        mAdapter.clear();
                        mAdapter.setLoading(true);
                        mAdapter.load();
                    });
                }
            }
        }, delay);
    }
}
