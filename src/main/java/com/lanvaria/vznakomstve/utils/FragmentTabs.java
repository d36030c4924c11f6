package com.lanvaria.vznakomstve.utils;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;
import com.lanvaria.vznakomstve.utils.adapter.ViewPagerFragmentAdapter;
import com.lanvaria.vznakomstve.utils.fragment.RecyclerTab;

/**
 * Wires a ViewPager and its TabLayout to a fragment adapter filled by the caller. List tabs
 * (RecyclerTab) are loaded lazily: when a tab is shown, and when the view of the tab on screen is
 * created, its adapter is asked for and loaded if nothing has been loaded yet.
 */
public class FragmentTabs {

    private final FragmentManager mFragmentManager;
    private final ViewPager mViewPager;
    private final ViewPagerFragmentAdapter mAdapter;
    /**
     * Tracks whether the callbacks are on the fragment manager, so the attach right after
     * construction does not register them a second time.
     */
    private boolean mCallbacksRegistered = false;

    /**
     * Runs the lazy load for the tab on screen once its view exists: on the first show, and again
     * whenever its view is recreated with a new adapter.
     */
    private final FragmentManager.FragmentLifecycleCallbacks mLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
            // Posted, because restored tabs create their views before the pager has restored its
            // current page.
            mViewPager.post(() -> {
                int position = mViewPager.getCurrentItem();
                // Only the tab on screen is loaded; neighbours kept by the offscreen limit also
                // create views here and are left alone.
                if (f == getTabFragmentByPosition(position)) {
                    loadTab(position);
                }
            });
        }
    };

    /**
     * Runs once, before the adapter is set on the pager, so every tab must be added inside it.
     */
    public interface Init {
        void init(ViewPagerFragmentAdapter adapter);
    }

    /**
     * Builds the adapter on fm (a fragment's child manager, so tabs can reach their parent), lets
     * init add the tabs, then attaches it to the pager and the tab strip.
     */
    public FragmentTabs(FragmentManager fm, ViewPager pager, TabLayout tabs, Init init) {
        mFragmentManager = fm;
        mViewPager = pager;
        mAdapter = new ViewPagerFragmentAdapter(fm);

        init.init(mAdapter);

        mViewPager.setAdapter(mAdapter);
        // The tab titles come from the adapter's getPageTitle.
        tabs.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Not called for the page shown first; that tab is loaded from the view-created
                // callback.
                loadTab(position);
            }
        });

        // The callbacks are registered at once, because tabs restored after recreation create
        // their views before the pager is attached. They are dropped when the pager leaves the
        // window, so a pager left behind by a destroyed view stops reacting to the fragment
        // manager it shared with its successor.
        registerCallbacks(true);
        mViewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                registerCallbacks(true);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                registerCallbacks(false);
            }
        });

        // The first pages (the current one and those the offscreen limit keeps) are added now
        // rather than at the pager's first layout, so their fragments and views already exist
        // when an answer to a load started by the caller arrives.
        mAdapter.startUpdate(mViewPager);
        // Creates pages 0 up to the offscreen limit, capped by the tab count: with the default
        // limit of 1 and three tabs, pages 0 and 1.
        for (int i = 0; i <= mViewPager.getOffscreenPageLimit() && i < mAdapter.getCount(); i++) {
            mAdapter.instantiateItem(mViewPager, i);
        }
        mAdapter.finishUpdate(mViewPager);
    }

    /**
     * The fragment shown at position, looked up the way FragmentPagerAdapter tags it, so it is
     * also found after recreation. Null while the page has not been created yet.
     */
    public Fragment getTabFragmentByPosition(int position) {
        if (position < 0 || position >= mAdapter.getCount()) {
            return null;
        }
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", and the
        // item id defaults to the position, so pager id 7 and position 2 give
        // "android:switcher:7:2". The pager needs a view id for this to match.
        return mFragmentManager.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mAdapter.getItemId(position));
    }

    public ViewPagerFragmentAdapter getViewPagerFragmentAdapter() {
        return mAdapter;
    }

    /**
     * Loads a list tab that has nothing loaded, is not loading and has not finished. Tabs that
     * built their adapter with a deferred first load are loaded here; asking for the adapter also
     * lets a tab update its parent's toolbar when it is shown.
     */
    private void loadTab(int position) {
        Fragment fragment = getTabFragmentByPosition(position);
        if (fragment instanceof RecyclerTab) {
            AbstractJsonRecyclerLoaderAdapter adapter = ((RecyclerTab) fragment).getAdapter();
            // An empty adapter that is finished has already received an empty page, so it is not
            // asked again.
            if (adapter != null && adapter.getTotalItemCount() == 0 && !adapter.isLoading() && !adapter.isFinish()) {
                adapter.load();
            }
        }
    }

    private void registerCallbacks(boolean register) {
        if (register && !mCallbacksRegistered) {
            // false: only fragments held directly by this manager (the tabs) are reported, not
            // their children.
            mFragmentManager.registerFragmentLifecycleCallbacks(mLifecycleCallbacks, false);
        } else if (!register && mCallbacksRegistered) {
            mFragmentManager.unregisterFragmentLifecycleCallbacks(mLifecycleCallbacks);
        }
        // The flag follows the request even when the state was already as asked.
        mCallbacksRegistered = register;
    }
}
