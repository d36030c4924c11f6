package com.lanvaria.vznakomstve.utils.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter over a list of JSON objects. Subclasses create the row holder and bind one
 * item to it; rows are filled from a JSON array, from an array under a key, or from an array whose
 * items are joined to a map of users.
 */
public abstract class AbstractJsonRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The live rows. The loader subclass also keeps a null placeholder row in it.
     */
    protected List<JSONObject> dataset = new ArrayList<>();

    /**
     * Also used for every view type that a subclass does not handle itself.
     */
    public abstract RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent);

    protected abstract void bind(RecyclerView.ViewHolder holder, JSONObject item);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return getItemViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        JSONObject item = dataset.get(position);
        // Null rows are placeholders with nothing to bind.
        if (item != null) {
            bind(holder, item);
        }
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public List<JSONObject> getItems() {
        // The live list, not a copy; changes made through it send no notification.
        return dataset;
    }

    /**
     * Appends every object of the array; a null array or a non-object element adds nothing.
     */
    public void addItems(JSONArray items) {
        insertItems(readItems(items, null, null, null));
    }

    /**
     * Appends the array stored under key; a missing key adds nothing.
     */
    public void addItems(JSONObject src, String key) {
        insertItems(readItems(src == null ? null : src.optJSONArray(key), null, null, null));
    }

    /**
     * Rows come from itemsKey and are joined to the users map under usersKey, which looks like
     * {"<id>": [user]}: the first user listed for the row's joinKey value is stored in the row
     * under putKey.
     */
    public void addItems(JSONObject src, String itemsKey, String usersKey, String joinKey, String putKey) {
        if (src == null) {
            // An empty list is still passed on, so the loader subclass treats a null source as an
            // empty page.
            insertItems(new ArrayList<>());
            return;
        }
        insertItems(readItems(src.optJSONArray(itemsKey), src.optJSONObject(usersKey), joinKey, putKey));
    }

    public void clear() {
        dataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes one row; a position outside the list (for example RecyclerView.NO_POSITION) is
     * ignored.
     */
    public void remove(int position) {
        if (position < 0 || position >= dataset.size()) {
            return;
        }
        dataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removes the row of this item wherever it is now; an item no longer listed is ignored. A late
     * answer removes its own row this way, as rows may have moved and holders been rebound since.
     */
    public void remove(JSONObject item) {
        // indexOf compares by identity, as JSONObject keeps Object.equals; a copy of the item is
        // not found here, see indexOf(key, value).
        remove(dataset.indexOf(item));
    }

    /**
     * The position of the first row whose key holds value, or -1; finds a row again from a copy of
     * its item, such as the one a confirm dialog hands back.
     */
    public int indexOf(String key, long value) {
        for (int i = 0; i < dataset.size(); i++) {
            // has() is needed because optLong gives 0 for a missing key, which would match value
            // 0.
            if (dataset.get(i) != null && dataset.get(i).has(key) && dataset.get(i).optLong(key) == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the read rows to the list and notifies the inserted range. The loader subclass places
     * them before its placeholder row.
     */
    protected void insertItems(List<JSONObject> items) {
        // Nothing to add, so no notification is sent.
        if (items.isEmpty()) {
            return;
        }
        int start = dataset.size();
        dataset.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Reads the objects of an array, joining each to its user when a users map is given.
     */
    protected static List<JSONObject> readItems(JSONArray array, JSONObject users, String joinKey, String putKey) {
        List<JSONObject> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects come back as null and are skipped.
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (users != null) {
                join(item, users, joinKey, putKey);
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Stores the user that the users map lists for item[joinKey] in item[putKey]. A map value may
     * be an array of users (the first one is used) or a single user object. An item without a
     * matching user is left as it is.
     */
    protected static void join(JSONObject item, JSONObject users, String joinKey, String putKey) {
        // Map keys are strings, so the join value is read as a string: an id of 15 looks up "15".
        // A missing joinKey looks up "".
        Object value = users.opt(item.optString(joinKey));
        JSONObject user = null;
        if (value instanceof JSONArray) {
            // An empty array gives null and leaves the item as it is.
            user = ((JSONArray) value).optJSONObject(0);
        } else if (value instanceof JSONObject) {
            user = (JSONObject) value;
        }
        if (user != null) {
            try {
                item.put(putKey, user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
