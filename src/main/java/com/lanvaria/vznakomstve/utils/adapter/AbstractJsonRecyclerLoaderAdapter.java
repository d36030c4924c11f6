package com.lanvaria.vznakomstve.utils.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON list adapter that loads its rows page by page through a LoadListener. The paging offset is
 * the number of rows already loaded (getTotalItemCount), the next page is asked for when the list
 * is scrolled near its end, and paging stops once a page adds nothing. A single null row at the
 * end of the dataset is the placeholder: the start spinner while the first page loads, the
 * load-more spinner while a later page loads, and the empty-state row when nothing was loaded.
 */
public abstract class AbstractJsonRecyclerLoaderAdapter extends AbstractJsonRecyclerAdapter {

    /**
     * View types: 0 empty row, 1 start spinner, 2 load-more spinner, 3 item.
     */
    private static final int VIEW_EMPTY = 0;
    private static final int VIEW_PROGRESS_START = 1;
    private static final int VIEW_PROGRESS_MORE = 2;
    private static final int VIEW_ITEM = 3;

    /**
     * The next page is asked for when the last visible row is this close to the end.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;

    private final SwipeRefreshLayout mSwipeRefresh;
    private final LoadListener mLoadListener;

    /**
     * True from load() until setLoading(false) or clear(); no further page is asked for meanwhile,
     * so whoever ends the request must reset it.
     */
    private boolean mLoading = false;
    /**
     * Set by an empty page or setFinish, and cleared only by clear().
     */
    private boolean mFinish = false;
    /**
     * True once a load was started or rows were added; before that an empty list shows no
     * empty-state row (a tab that has not been opened yet).
     */
    private boolean mStarted = false;
    /**
     * True when rows arrived since the last load() call. A layout pass pulls the next page only
     * then, so a failed request is not repeated on its own.
     */
    private boolean mPageAdded = false;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // A 0,0 call comes from a layout pass rather than from the user.
            if (dx == 0 && dy == 0 && !mPageAdded) {
                return;
            }
            // The data cannot change inside a scroll callback, so the load is posted; by then
            // another post may have started it already.
            if (isNearEnd(recyclerView)) {
                recyclerView.post(() -> {
                    // Checked again, as another post may have started a load in the meantime.
                    if (!mLoading && !mFinish) {
                        load();
                    }
                });
            }
        }
    };

    public interface LoadListener {
        void onLoad(AbstractJsonRecyclerLoaderAdapter adapter);
    }

    /**
     * Applied to each row as it is added; returns the row to add, or null to skip it.
     */
    public interface ItemFilter {
        JSONObject apply(JSONObject item) throws JSONException;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * @param swipeRefresh pull-to-refresh around the list (may be null); a pull reloads the list
     * @param listener     asks the server for the next page and hands it to addItems
     * @param loadNow      true to load the first page at once; false leaves the first load to the
     *                     owner (tab pages load when their tab is shown)
     */
    public AbstractJsonRecyclerLoaderAdapter(SwipeRefreshLayout swipeRefresh, LoadListener listener, Boolean loadNow) {
        mSwipeRefresh = swipeRefresh;
        mLoadListener = listener;

        if (mSwipeRefresh != null) {
            // A pull empties the list before the first page arrives again.
            mSwipeRefresh.setOnRefreshListener(this::reload);
        }

        // A null loadNow counts as false.
        if (Boolean.TRUE.equals(loadNow)) {
            // Called inside this constructor, so the listener runs before the subclass's own
            // fields are initialized.
            load();
        }
    }

    public abstract RecyclerView.ViewHolder getStartProgressViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder getMoreProgressViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder getEmptyViewHolder(ViewGroup parent);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_PROGRESS_START) {
            return getStartProgressViewHolder(parent);
        } else if (viewType == VIEW_PROGRESS_MORE) {
            return getMoreProgressViewHolder(parent);
        } else if (viewType == VIEW_EMPTY) {
            return getEmptyViewHolder(parent);
        }
        return getItemViewHolder(parent);
    }

    @Override
    public int getItemViewType(int position) {
        if (dataset.get(position) != null) {
            return VIEW_ITEM;
        } else if (mLoading) {
            // A dataset of only [null] shows the start spinner; 20 rows plus the placeholder (21)
            // show the load-more spinner.
            return (getItemCount() == 1) ? VIEW_PROGRESS_START : VIEW_PROGRESS_MORE;
        }
        return VIEW_EMPTY;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // A list without a layout manager gets a vertical linear one.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }

        // In a grid the placeholder row spans the whole width.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            // Kept so item rows keep the span size set before this adapter was attached.
            final GridLayoutManager.SpanSizeLookup itemLookup = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position >= 0 && position < dataset.size() && dataset.get(position) == null) {
                        return grid.getSpanCount();
                    }
                    return itemLookup.getSpanSize(position);
                }
            });
        }

        recyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // A detached list no longer asks for pages.
        recyclerView.removeOnScrollListener(mScrollListener);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Starts loading the next page (the first one when the list is empty).
     */
    public void load() {
        // Reset so a layout pass does not chain another load before this page's rows arrive.
        mPageAdded = false;
        setLoading(true);
        if (mLoadListener != null) {
            mLoadListener.onLoad(this);
        }
    }

    /**
     * Reload from the first page.
     */
    public void reload() {
        // clear() keeps the placeholder of a started list, and load() then re-binds it as the
        // start spinner.
        clear();
        load();
    }

    /**
     * Empties the list and resets the loading and finished states, so the next load starts at
     * offset 0.
     */
    @Override
    public void clear() {
        dataset.clear();
        mLoading = false;
        mFinish = false;
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
        // The placeholder is put back directly, so the whole change is one notification.
        if (mStarted) {
            dataset.add(null);
        }
        notifyDataSetChanged();
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Switches the loading state; the placeholder row follows it, and the end of loading also
     * stops the pull-to-refresh spinner.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
        if (loading) {
            mStarted = true;
        } else if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
        syncPlaceholder();
    }

    public boolean isFinish() {
        return mFinish;
    }

    /**
     * A finished list asks for no more pages until it is cleared.
     */
    public void setFinish(boolean finish) {
        mFinish = finish;
    }

    /**
     * The number of real rows, without the placeholder; it is the offset of the next page.
     */
    public int getTotalItemCount() {
        // Example: 20 rows plus the placeholder count as 20.
        int count = 0;
        for (JSONObject item : dataset) {
            if (item != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appends the array under key, passing each row through the filter first.
     */
    public void addItems(JSONObject src, String key, ItemFilter filter) {
        List<JSONObject> items = readItems(src == null ? null : src.optJSONArray(key), null, null, null);
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject item : items) {
            JSONObject result = applyFilter(item, filter);
            if (result != null) {
                filtered.add(result);
            }
        }
        // A page whose rows are all dropped by the filter counts as an empty page and finishes the
        // paging.
        insertItems(filtered);
    }

    /**
     * Inserts one row at the top (index 0), passed through the filter first.
     */
    public void prependItem(JSONObject item, ItemFilter filter) {
        JSONObject result = applyFilter(item, filter);
        if (result == null) {
            return;
        }
        // Marks the list started, so the empty-state row is removed once this row is in.
        mStarted = true;
        dataset.add(0, result);
        notifyItemInserted(0);
        syncPlaceholder();
    }

    /**
     * Removes one item row. NO_POSITION, an index outside the list and the placeholder row are
     * ignored, since a row may have left the list before a late callback asks for it.
     */
    @Override
    public void remove(int position) {
        // The placeholder row is never removed here; syncPlaceholder owns it.
        if (position < 0 || position >= dataset.size() || dataset.get(position) == null) {
            return;
        }
        dataset.remove(position);
        notifyItemRemoved(position);
        // Removing the last real row brings back the empty-state row.
        syncPlaceholder();
    }

    /**
     * Adds a page before the placeholder row. A page that adds nothing finishes the paging.
     */
    @Override
    protected void insertItems(List<JSONObject> items) {
        mStarted = true;
        if (items.isEmpty()) {
            // mPageAdded stays false, so a layout pass will not ask for another page.
            mFinish = true;
        } else {
            mPageAdded = true;
            int start = placeholderIndex();
            // No placeholder (not loading and rows present): the page goes at the end.
            if (start < 0) {
                start = dataset.size();
            }
            dataset.addAll(start, items);
            // start 0 means the list held no real rows before this page.
            if (start == 0) {
                // The first page takes the lone placeholder's place: a full change lets the list
                // open at its first row instead of keeping the placeholder where it was.
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(start, items.size());
            }
        }
        syncPlaceholder();
    }

    private JSONObject applyFilter(JSONObject item, ItemFilter filter) {
        if (item == null || filter == null) {
            return item;
        }
        try {
            return filter.apply(item);
        } catch (JSONException e) {
            // A row the filter cannot complete is left out rather than shown half bound.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Index of the null placeholder row (always the last row), or -1.
     */
    private int placeholderIndex() {
        int last = dataset.size() - 1;
        // Only the last row is checked, as syncPlaceholder never puts the placeholder anywhere
        // else.
        return (last >= 0 && dataset.get(last) == null) ? last : -1;
    }

    /**
     * Keeps one placeholder row at the end while loading, or when a started list has no rows, and
     * none otherwise. An existing placeholder is re-bound, since its type follows the loading
     * state.
     */
    private void syncPlaceholder() {
        // After clear() of a started list that is not loading, need is true, so the empty-state
        // row stays.
        boolean need = mLoading || (mStarted && getTotalItemCount() == 0);
        int index = placeholderIndex();
        if (need && index < 0) {
            dataset.add(null);
            notifyItemInserted(dataset.size() - 1);
        } else if (!need && index >= 0) {
            dataset.remove(index);
            notifyItemRemoved(index);
        } else if (need) {
            // The row stays, but its view type may have changed between spinner and empty state.
            notifyItemChanged(index);
        }
    }

    /**
     * True when another page may be asked for and the last visible row is near the end.
     */
    private boolean isNearEnd(RecyclerView recyclerView) {
        // An empty list is never paged from scrolling; its first load comes from load() callers.
        if (mLoading || mFinish || getTotalItemCount() == 0) {
            return false;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int lastVisible;
        if (layoutManager instanceof LinearLayoutManager) {
            lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            lastVisible = RecyclerView.NO_POSITION;
            // One position per span; the furthest one counts.
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                lastVisible = Math.max(lastVisible, position);
            }
        } else {
            // Other layout managers: near the end means the list cannot scroll further down.
            return !recyclerView.canScrollVertically(1);
        }
        return lastVisible != RecyclerView.NO_POSITION && lastVisible >= getItemCount() - 1 - LOAD_MORE_THRESHOLD;
    }
}
