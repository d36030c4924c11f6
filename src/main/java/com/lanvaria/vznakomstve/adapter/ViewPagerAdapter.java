/*
 * Abstract pager adapter that shows one page per JSON object, inflating the same layout for each
 * page and handing it to the subclass's bind together with that page's item. The page view itself
 * serves as the key object, so isViewFromObject compares identities, and every item change
 * rebuilds all pages.
 */
package com.lanvaria.vznakomstve.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ViewPagerAdapter extends PagerAdapter {

    protected ViewPagerAdapter(int layout, JSONArray items) throws JSONException {
        mLayout=layout;
        addItems(items);
    }

    public ArrayList<JSONObject> getItems() {
        return mItems;
    }

    public void clearItems(){
        // Does not notify the pager; a following addItems does, and then every page is rebuilt.
        mItems=new ArrayList<>();
    }

    public void addItems(JSONArray items) throws JSONException {
        // An element that is not a JSON object throws JSONException, leaving the earlier ones
        // added and the pager not notified.
        for (int i = 0; i < items.length(); i++) mItems.add(items.getJSONObject(i));
        notifyDataSetChanged();
    }
    protected ArrayList<JSONObject> mItems = new ArrayList<>();
    private int mLayout;

    @Override public int getCount() { return mItems.size(); }
    @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without attaching, then bound and added, so bind sees the view before it is
        // shown.
        View v = LayoutInflater.from(container.getContext()).inflate(mLayout,container,false);
        bind(v,mItems.get(position));
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        try {
            container.removeView((View) object);
        }catch(Exception ignore){}

    }

    protected abstract void bind(View v, JSONObject item);

    @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object o) { return view==o; }

    /**
     * Every page is built again after a change of the items, so no page keeps showing an item that
     * was removed or replaced.
     */
    @Override public int getItemPosition(@NonNull Object object) { return POSITION_NONE; }

}
