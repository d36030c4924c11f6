/*
 * Shows the photo moderation queues as four tabs: waiting, active, approved and banned, in that
 * order. The tab strip is fetched first so it can be switched to scrolling mode. FragmentTabs then
 * wires it to the pager using the child fragment manager, so the tab fragments belong to this
 * screen.
 */
package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Main.ModerPhotos.ModerPhotosActiveFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerPhotos.ModerPhotosApprovedFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerPhotos.ModerPhotosBannedFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerPhotos.ModerPhotosWaitFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;

public class ModerPhotosFragment extends AbstractDrawerFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_photos);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Four titles may not fit a fixed-width strip, so the tabs scroll sideways instead of
        // being squeezed. This must be set before the strip is handed over.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        new FragmentTabs(
            this.getChildFragmentManager(),
            view.findViewById(R.id.pager),
            tabLayout,
            adapter -> {
                // Tabs appear in the order they are added here, so waiting photos come first and
                // banned photos last.
                adapter.addFragment(this.ctx().getString(R.string.tab_photos_wait), new ModerPhotosWaitFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_photos_active), new ModerPhotosActiveFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_photos_approved), new ModerPhotosApprovedFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_photos_banned), new ModerPhotosBannedFragment());
            }
        );
    }
    /**
     * Falls back to the application context when the fragment is detached, so the four tab title
     * lookups never run against a null context.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
