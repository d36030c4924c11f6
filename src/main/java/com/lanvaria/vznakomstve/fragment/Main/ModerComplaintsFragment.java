/*
 * Shows moderation complaints as tabs. The tab for complaints on photos is always present, and the
 * tab for complaints on users is added only for admins. FragmentTabs receives the child fragment
 * manager, the pager and the tab strip. It calls back with its adapter, and tabs appear in the
 * order they are added there.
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
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.fragment.Main.ModerComplaints.ModerComplaintsPhotosFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerComplaints.ModerComplaintsUsersFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.adapter.ViewPagerFragmentAdapter;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;

import org.json.JSONException;

public class ModerComplaintsFragment extends AbstractDrawerFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_complaints);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new FragmentTabs(
            this.getChildFragmentManager(),
            view.findViewById(R.id.pager),
            view.findViewById(R.id.tabs),
            (ViewPagerFragmentAdapter adapter) -> {
                // The photos tab is added first and unconditionally, so it is always the leftmost
                // tab.
                adapter.addFragment(this.ctx().getString(R.string.tab_on_photo), new ModerComplaintsPhotosFragment());
                // If the stored user data has no numeric "moder" value, the exception is printed
                // and the screen keeps only the photos tab.
                try {
                    // the users tab is shown to admins only
                    if(Settings.getUserData().getInt("moder") == Settings.ADMIN){
                        adapter.addFragment(this.ctx().getString(R.string.tab_on_users), new ModerComplaintsUsersFragment());
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        );
    }
    /**
     * Falls back to the application context when the fragment is detached, so the tab title
     * lookups never run against a null context.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
