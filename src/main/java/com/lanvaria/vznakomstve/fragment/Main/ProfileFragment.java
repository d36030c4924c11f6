package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileGiftsFragment;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfileInfoOwnerFragment;
import com.lanvaria.vznakomstve.fragment.Main.Profile.ProfilePhotosFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.fragment.Profile;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

/**
 * Drawer screen with the user's own profile: info, photos and gifts tabs, all fed by one
 * "profile-load-data" event.
 */
public class ProfileFragment extends AbstractDrawerFragment implements Profile {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_profile);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager pager = view.findViewById(R.id.pager);
        // A limit of 2 keeps all three tabs alive, so each one receives the profile data event.
        pager.setOffscreenPageLimit(2);

        // The call order sets the positions: info is 0, photos is 1, gifts is 2.
        new FragmentTabs(this.getChildFragmentManager(), pager, view.findViewById(R.id.tabs), adapter -> {
            adapter.addFragment(this.ctx().getString(R.string.tab_profile), new ProfileInfoOwnerFragment());
            adapter.addFragment(this.ctx().getString(R.string.title_photos), new ProfilePhotosFragment());
            adapter.addFragment(this.ctx().getString(R.string.tab_gifts), new ProfileGiftsFragment());
        });

        // Posting the call makes load run after the pager has created the tab fragments.
        pager.post(this::load);
    }

    /**
     * The own profile: the tabs compare this id with the stored user id.
     */
    @Override
    public int getUserId() {
        return Settings.getCurrentUserId();
    }

    @Override
    public void load() {
        // Requests the profile for the stored current user id.
        NetHelper.getUserApi().getUser(getUserId()).enqueue(new RetryCallback<>(getActivity(), response -> {
            // The response can arrive after the screen is gone; the tabs take the whole response.
            if (getView() != null && getActivity() != null) {
                // A response without an "error" key counts as success. optString returns an empty
                // message if "msg" is missing.
                if (response.has("error") && response.getBoolean("error")) {
                    Helper.toast(response.optString("msg"));
                } else {
                    // Each tab reads its own part of the profile from this event.
                    Helper.doEvent(getActivity(), "profile-load-data", response);
                }
            }
        }));
    }

    /**
     * This falls back to the application context when getContext returns null.
     */
    private Context ctx() {
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
