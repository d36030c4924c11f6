/*
 * Abstract JSON recycler adapter that fills itself on construction, either from the array under a
 * key of an object or from an array given directly.
 */
package com.lanvaria.vznakomstve.adapter;

import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class JsonRecyclerAdapter extends AbstractJsonRecyclerAdapter {
    public JsonRecyclerAdapter(JSONObject data, String key){
        addItems(data, key);
    }
    protected JsonRecyclerAdapter(JSONArray items) {
        addItems(items);
    }
}
