/*
 * Abstract loading recycler adapter that supplies the app's layouts for the three placeholder rows
 * its base requests: a spinner for the first load, a spinner while more items load, and a row for
 * an empty list. Each row is inflated against the parent without attaching, as RecyclerView
 * requires.
 */
package com.lanvaria.vznakomstve.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class RecyclerLoaderAdapter extends AbstractJsonRecyclerLoaderAdapter {

    public RecyclerLoaderAdapter(SwipeRefreshLayout swipeRefresh, LoadListener listener){
        // Passes true for loadNow, so loading starts at once; the three-argument form lets a
        // caller delay it.
        super(swipeRefresh,listener,true);
    }

    public RecyclerLoaderAdapter(SwipeRefreshLayout swipeRefresh, LoadListener listener, Boolean loadNow){
        super(swipeRefresh,listener,loadNow);
    }

    @Override
    public RecyclerView.ViewHolder getStartProgressViewHolder(ViewGroup parent) {
        return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_progress_start, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder getMoreProgressViewHolder(ViewGroup parent) {
        return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_progress_more, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder getEmptyViewHolder(ViewGroup parent) {
        return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_empty, parent, false));
    }


}
