package com.lanvaria.vznakomstve.fragment.Dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action sheet that lists the items of a menu resource. A click on an item is reported with the
 * item id, the pass-through value and the JSON payload to the parent fragment if it implements
 * Listener, otherwise to the activity, and then the sheet closes.
 */
public class BottomSheetDialogFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    /**
     * Menu resource id; 0 means no items are inflated and the sheet shows an empty list.
     */
    private int menu;
    private int value;
    private JSONObject jsonObject;

    public interface Listener {
        void onBottomSheetItemClicked(int itemId, int value, @Nullable JSONObject data);
    }

    /**
     * The pass-through value defaults to 0.
     */
    public static BottomSheetDialogFragment newInstance(@MenuRes int menu, JSONObject data) {
        return newInstance(menu, data, 0);
    }

    /**
     * value is handed back unchanged as the second argument of onBottomSheetItemClicked.
     */
    public static BottomSheetDialogFragment newInstance(@MenuRes int menu, JSONObject data, int value) {
        Bundle args = new Bundle();
        args.putInt("menu", menu);
        args.putInt("value", value);
        // Bundle cannot hold a JSONObject, so it travels as text.
        args.putString("jsonObject", data != null ? data.toString() : null);
        BottomSheetDialogFragment fragment = new BottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all state must
     * come from the arguments bundle.
     */
    public BottomSheetDialogFragment() {
    }

    private Listener mListener;

    /**
     * A parent fragment that implements Listener takes precedence over the activity. If neither
     * implements it, a click only closes the sheet.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof Listener) {
            mListener = (Listener) parentFragment;
        } else if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        // Drops the host reference so a detached sheet never calls back into it.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, menu and value stay 0 and the payload stays null, which gives an
        // empty sheet.
        if (getArguments() != null) {
            menu = getArguments().getInt("menu");
            value = getArguments().getInt("value");
            String json = getArguments().getString("jsonObject");
            if (json != null) {
                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    // The payload stays null; hosts accept a null payload.
                    e.printStackTrace();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(context, 8), 0, dp(context, 8));

        // The menu resource is read through a popup menu, which inflates it into a plain Menu.
        Menu items = new PopupMenu(context, list).getMenu();
        if (menu != 0) {
            new android.view.MenuInflater(context).inflate(menu, items);
        }

        // The theme's selectable background gives each row touch feedback. It is 0 when the theme
        // does not define it, and then the row keeps no background.
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int background = attrs.getResourceId(0, 0);
        attrs.recycle();

        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.getItem(i);
            // Hidden menu items get no row.
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(context, 48));
            row.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
            if (item.getIcon() != null) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setCompoundDrawablePadding(dp(context, 16));
            }
            if (background != 0) {
                row.setBackgroundResource(background);
            }
            // A disabled row takes touches without calling its click listener.
            row.setEnabled(item.isEnabled());
            row.setClickable(true);
            // The item id is passed on at click time together with the value and payload stored in
            // onCreate.
            row.setOnClickListener(v -> onItemClick(item.getItemId()));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A nested-scrolling container lets a long menu scroll inside the sheet.
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.addView(list, new NestedScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /**
     * Reports the item and closes the sheet; a dismiss after the state was saved is logged.
     */
    private void onItemClick(int itemId) {
        // With no listener the click is dropped, but the sheet still closes.
        if (mListener != null) {
            mListener.onBottomSheetItemClicked(itemId, value, jsonObject);
        }
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels, rounded. For example, 16 dp at density 2.75 is 44 px.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
