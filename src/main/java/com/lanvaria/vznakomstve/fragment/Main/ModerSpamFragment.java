package com.lanvaria.vznakomstve.fragment.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.fragment.Main.ModerSpam.ModerSpamMassFragment;
import com.lanvaria.vznakomstve.fragment.Main.ModerSpam.ModerSpamProbablyFragment;
import com.lanvaria.vznakomstve.utils.FragmentTabs;
import com.lanvaria.vznakomstve.utils.fragment.AbstractDrawerFragment;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;

/**
 * Drawer screen for admins with the probable-spam and mass-message tabs. It has no options menu of
 * its own: the shown tab puts its menu on this screen's toolbar when its adapter is asked for.
 */
public class ModerSpamFragment extends AbstractDrawerFragment {

    /**
     * Set in onViewCreated and read by the action posted in onActivityCreated, so both are
     * null-checked there.
     */
    private FragmentTabs mTabs;
    private ViewPager mPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mySupportActionBar(R.string.title_moder_spam);
        // The support action bar refills the toolbar menu from the options menus on its next
        // frame, which clears a tab menu set before it. Queued after that refill, the shown tab
        // puts its menu back; a tab not created yet sets it itself when the tabs show it.
        if (getView() != null) {
            ViewCompat.postOnAnimation(getView().findViewById(R.id.toolbar), () -> {
                // The action runs on a later frame, when the view may already be gone.
                if (mTabs != null && mPager != null && getView() != null) {
                    // A tab fragment that does not exist yet is null and fails the instanceof
                    // check, so nothing is done for it.
                    Fragment fragment = mTabs.getTabFragmentByPosition(mPager.getCurrentItem());
                    if (fragment instanceof RecyclerTab) {
                        ((RecyclerTab) fragment).getAdapter();
                    }
                }
            });
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = view.findViewById(R.id.pager);
        // Kept so the posted action can find the shown tab.
        mTabs = new FragmentTabs(
            this.getChildFragmentManager(),
            mPager,
            view.findViewById(R.id.tabs),
            adapter -> {
                // The order of addFragment calls sets the tab positions: probable spam is 0, mass
                // messages is 1.
                adapter.addFragment(this.ctx().getString(R.string.tab_spam_probably), new ModerSpamProbablyFragment());
                adapter.addFragment(this.ctx().getString(R.string.tab_spam_mass), new ModerSpamMassFragment());
            }
        );
    }
    /**
     * The tab-building lambda can run when the fragment has no context. The application context
     * still resolves string resources.
     */
    private Context ctx(){
        return this.getContext() != null ? this.getContext() : App.getContext();
    }
}
