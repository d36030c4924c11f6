package com.lanvaria.vznakomstve.utils.fragment;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.R;

/**
 * Base of the screens opened from the navigation drawer. Each screen brings its own toolbar,
 * which becomes the activity's action bar with the drawer toggle, so options menus of the screen
 * show in it.
 */
public abstract class AbstractDrawerFragment extends Fragment {

    /**
     * Kept so the toggle can be taken off the same drawer later.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawer;

    /**
     * Makes the toolbar of this screen (R.id.toolbar) the support action bar with the given title,
     * and hooks the activity's drawer (R.id.drawer) to its navigation button. Call it once the
     * activity and the view exist (onActivityCreated after super).
     */
    protected void mySupportActionBar(int title) {
        View view = getView();
        // Without a view or an AppCompatActivity the screen keeps the current action bar.
        if (view == null || !(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        // Replaces the toolbar set by the previous screen.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        // The toggle of a previous screen is dropped, so only this toolbar follows the drawer.
        removeDrawerToggle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        if (drawer != null) {
            mDrawer = drawer;
            // Passing the toolbar lets the toggle set its navigation icon and click.
            mDrawerToggle = new ActionBarDrawerToggle(activity, drawer, toolbar,
                    R.string.drawer_toggle_open, R.string.drawer_toggle_close);
            drawer.addDrawerListener(mDrawerToggle);
            // Matches the icon to whether the drawer is open now.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onDestroyView() {
        // The toggle holds this screen's toolbar; it leaves the drawer together with the view.
        removeDrawerToggle();
        super.onDestroyView();
    }

    private void removeDrawerToggle() {
        if (mDrawer != null && mDrawerToggle != null) {
            mDrawer.removeDrawerListener(mDrawerToggle);
        }
        // Both are cleared even when only one was set.
        mDrawer = null;
        mDrawerToggle = null;
    }
}
