/*
 * Base fragment for tab pages that holds a recycler loader adapter assigned from outside through
 * setAdapter; getAdapter returns null until that happens.
 */
package com.lanvaria.vznakomstve.utils.fragment;

import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;

public abstract class AbstractTabPageFragment extends Fragment {

    private AbstractJsonRecyclerLoaderAdapter adapter;

    public void setAdapter(AbstractJsonRecyclerLoaderAdapter a) {
        adapter = a;
    }

    public AbstractJsonRecyclerLoaderAdapter getAdapter() {
        return adapter;
    }
}
