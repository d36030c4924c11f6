/*
 * Builds an admin screen from the shared tab layout: onViewCreated fills its pager with five user
 * lists, one per moderation state, through FragmentTabs, and onActivityCreated, which runs after
 * it, sets the toolbar title. Tab titles come from string resources through ctx().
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
import com.lanvaria.vznakomstve.fragment.Main.ModerUsers.ModerUsersBannedFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerUsers.ModerUsersModerationFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerUsers.ModerUsersSpammersFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerUsers.ModerUsersSuspiciousFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerUsers.ModerUsersUnbannedFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;

/**
 * Drawer screen for admins with five user lists by moderation state.
 */
public class ModerUsersFragment extends AbstractDrawerFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same fragment_tabs layout serves the other tab screens; it must contain the pager
        // and tabs ids looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Title handling lives in the drawer base class; only the string resource differs per
        // screen.
        this.mySupportActionBar(R.string.title_moder_users);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Five tab titles do not fit a narrow screen, so the tabs scroll.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The FragmentTabs object is not kept in a field because nothing in this class reaches the
        // tabs later.
        new FragmentTabs(
            this.getChildFragmentManager(),
            view.findViewById(R.id.pager),
            tabLayout,
            adapter -> {
                // The adapter receives the tabs in this order, from moderation first to unbanned
                // fifth.
                adapter.addFragment(this.ctx().getString(R.string.tab_moder_users_moderation), new ModerUsersModerationFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_moder_users_suspicious), new ModerUsersSuspiciousFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_moder_users_spammers), new ModerUsersSpammersFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_moder_users_banned), new ModerUsersBannedFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_moder_users_unbanned), new ModerUsersUnbannedFragment());
            }
        );
    }
    /**
     * Falls back to the application context when the fragment is not attached, so the getString
     * calls above still get a non-null context.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
