package com.lanvaria.vznakomstve.utils.input;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.lanvaria.vznakomstve.utils.KeyValueItem;

import java.util.ArrayList;

/**
 * Read-only field whose value is picked from a list: a tap opens a single-choice list titled
 * title, and the field shows the title of the chosen item. The select listener hears every pick;
 * byUser is true for picks made in the list, while setValueByKey sets a value silently.
 */
public class ListInput {

    private final Context mContext;
    private final TextInputEditText mEditText;
    private final String mTitle;
    private final ArrayList<KeyValueItem> mItems;
    private KeyValueItem mValue;
    private OnSelectListener mOnSelectListener;

    public interface OnSelectListener {
        void onSelect(KeyValueItem item, boolean byUser);
    }

    public ListInput(Context context, TextInputEditText editText, String title, ArrayList<KeyValueItem> items) {
        mContext = context;
        mEditText = editText;
        mTitle = title;
        // A null list becomes an empty one, so a tap opens a list with no entries instead of
        // throwing.
        mItems = items != null ? items : new ArrayList<>();

        // The text comes only from the list, so the field takes no typing and no focus; a tap
        // opens the list.
        mEditText.setKeyListener(null);
        mEditText.setFocusable(false);
        mEditText.setCursorVisible(false);
        mEditText.setLongClickable(false);
        mEditText.setOnClickListener(v -> showList());
    }

    /**
     * Selects the item whose key is key, without calling the select listener. An unknown key
     * leaves the field empty, and getValue then returns null.
     */
    public void setValueByKey(String key) {
        KeyValueItem found = null;
        for (KeyValueItem item : mItems) {
            // The first item with this key wins. A null key matches nothing, which leaves the
            // field empty.
            if (item.getValue() != null && item.getValue().equals(key)) {
                found = item;
                break;
            }
        }
        setValue(found);
    }

    /**
     * The chosen item, or null when nothing is chosen.
     */
    public KeyValueItem getValue() {
        return mValue;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    public TextInputEditText getEditText() {
        return mEditText;
    }

    private void setValue(KeyValueItem item) {
        mValue = item;
        mEditText.setText(item != null ? item.getTitle() : "");
        mEditText.setError(null);
    }

    private void showList() {
        Context context = mContext != null ? mContext : mEditText.getContext();

        CharSequence[] titles = new CharSequence[mItems.size()];
        // -1 opens the list with no item checked.
        int checked = -1;
        for (int i = 0; i < mItems.size(); i++) {
            titles[i] = mItems.get(i).getTitle();
            // Items are matched by identity, so only an item taken from this list is marked. An
            // equal copy opens the list with nothing checked.
            if (mItems.get(i) == mValue) {
                checked = i;
            }
        }

        try {
            new AlertDialog.Builder(context)
                    .setTitle(mTitle)
                    .setSingleChoiceItems(titles, checked, (dialog, which) -> {
                        KeyValueItem item = mItems.get(which);
                        // The value is set before the listener runs, so getValue already returns
                        // the pick inside onSelect.
                        setValue(item);
                        if (mOnSelectListener != null) {
                            mOnSelectListener.onSelect(item, true);
                        }
                        // A pick closes the list at once.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // A window that is already gone cannot show the list.
            e.printStackTrace();
        }
    }
}
