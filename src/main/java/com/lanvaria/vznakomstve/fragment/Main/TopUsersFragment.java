package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Main.Dialog.FilterDialogFragment;
import com.lanvaria.vznakomstve.fragment.Main.TopUsers.TopUsersByRatingFragment;
import com.lanvaria.vznakomstve.fragment.Main.TopUsers.TopUsersByScoresFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;
import com.lanvaria.vznakomstve.utils.helper.Helper;

/**
 * Drawer screen with the top users by rating and by scores; both tabs share the "top" filter.
 */
public class TopUsersFragment extends AbstractDrawerFragment implements FilterDialogFragment.Listener {

    // Filter type
    public static final String FILTER_TYPE_TOP = "top";

    /**
     * Kept so onSave can reach the tab fragments and reload them.
     */
    private FragmentTabs mTabs;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_top_users);
        // Adds the filter action to the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabs = new FragmentTabs(
            this.getChildFragmentManager(),
            view.findViewById(R.id.pager),
            view.findViewById(R.id.tabs),
            adapter -> {
                // Positions 0 and 1 are the tabs that onSave reloads.
                adapter.addFragment(this.ctx().getString(R.string.tab_top_rating), new TopUsersByRatingFragment());
                // Adding a tab here also requires raising the loop bound in onSave.
                adapter.addFragment(this.ctx().getString(R.string.tab_top_scores), new TopUsersByScoresFragment());
            }
        );
    }

    // Event from dialog -> filter
    @Override
    public void onSave(String sex, String countryId, String cityId, String cityTitle) {
        Settings.updateFilterSettings(FILTER_TYPE_TOP, sex, countryId, cityId, cityTitle);

        // Both tabs read the "top" filter on each load, so a reload from the first page applies it.
        // A tab whose fragment or list does not exist yet loads with the new filter when shown.
        if (mTabs != null) {
            // The bound 2 matches the two tabs added in onViewCreated.
            for (int i = 0; i < 2; i++) {
                Fragment fragment = mTabs.getTabFragmentByPosition(i);
                // A null fragment or a missing adapter is skipped. That tab loads with the new
                // filter later.
                if (fragment instanceof RecyclerTab && ((RecyclerTab) fragment).getAdapter() != null) {
                    ((RecyclerTab) fragment).getAdapter().reload();
                }
            }
        }
    }

    // Create options menu
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // This uses the same menu as the new-users screen, so the filter item id is
        // R.id.openFilter.
        inflater.inflate(R.menu.fragment_options_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Options menu selected
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.openFilter) {
            // Show filter
            filter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Show filter dialog
    private void filter() {
        // The dialog is shown from an asynchronous callback, so a show after the state was saved
        // is logged.
        Settings.getFilterSettings(json -> {
            try {
                // The child fragment manager makes this fragment the dialog's parent.
                FilterDialogFragment.newInstance(json, FILTER_TYPE_TOP).showNow(getChildFragmentManager(), "dialog");
            } catch (Exception e) {
                Helper.logException(e, true);
            }
        });
    }

    /**
     * This falls back to the application context when getContext returns null.
     */
    private Context ctx() {
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
