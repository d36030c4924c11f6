/*
 * Builds a screen with two tabs, mutual likes and their archive, in the shared tab layout.
 * onViewCreated wires the pager and tab strip through FragmentTabs, and onActivityCreated sets the
 * toolbar title.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Main.Mutually.MutuallyArchiveFragment;
import com.lanvaria.vznakomstve.fragment.Main.Mutually.MutuallyLikesFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;

/**
 * Drawer screen with the mutual likes and their archive as two tabs.
 */
public class MutuallyFragment extends AbstractDrawerFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_mutual);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tab titles are read through ctx(), so they resolve even when getContext() returns null.
        new FragmentTabs(
            this.getChildFragmentManager(),
            view.findViewById(R.id.pager),
            view.findViewById(R.id.tabs),
            adapter -> {
                adapter.addFragment(this.ctx().getString(R.string.tab_mutual_likes), new MutuallyLikesFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_mutual_archive), new MutuallyArchiveFragment());
            }
        );
    }
    /**
     * Uses the application context as a fallback whenever the fragment has no context of its own.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
