/*
 * Contract for a tab that exposes the recycler loader adapter it uses.
 */
package com.lanvaria.vznakomstve.utils.fragment;

import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;

public interface RecyclerTab {

    AbstractJsonRecyclerLoaderAdapter getAdapter();
}
