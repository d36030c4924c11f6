package com.lanvaria.vznakomstve.utils.input;

import android.content.Context;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.lanvaria.vznakomstve.utils.KeyValueItem;

/**
 * Read-only field whose tap is handed to the owner (for example to open a city search), which
 * then sets the value. Key "0" means no value: resetValue leaves ("0", ""), and the optional clear
 * button shows only while there is a value. The change listener hears every setValue and
 * resetValue.
 */
public class HandlerInput {

    private final Context mContext;
    private final TextInputEditText mEditText;
    /**
     * The field starts with the no-value item, and setValue replaces null with it, so getValue
     * never returns null.
     */
    private KeyValueItem mValue = new KeyValueItem("0", "");
    private View mClearButton;
    private OnChangeListener mOnChangeListener;

    public interface OnClickHandler {
        void onClick(View v, KeyValueItem current);
    }

    public interface OnChangeListener {
        void onChange(KeyValueItem item);
    }

    public HandlerInput(Context context, TextInputEditText editText, OnClickHandler handler) {
        mContext = context;
        mEditText = editText;

        // The value comes only from the handler, so the field takes no typing and no focus.
        mEditText.setKeyListener(null);
        mEditText.setFocusable(false);
        mEditText.setCursorVisible(false);
        mEditText.setLongClickable(false);
        mEditText.setOnClickListener(v -> {
            if (handler != null) {
                // The handler gets the current item so it can start from it. Without a handler a
                // tap does nothing.
                handler.onClick(v, mValue);
            }
        });
    }

    /**
     * Shows the item's title; a null item counts as no value.
     */
    public void setValue(KeyValueItem item) {
        mValue = item != null ? item : new KeyValueItem("0", "");
        mEditText.setText(mValue.getTitle());
        mEditText.setError(null);
        // The button is updated before the listener runs. The listener is called again even when
        // the same item is set twice.
        updateClearButton();
        if (mOnChangeListener != null) {
            mOnChangeListener.onChange(mValue);
        }
    }

    public KeyValueItem getValue() {
        return mValue;
    }

    public void resetValue() {
        setValue(new KeyValueItem("0", ""));
    }

    /**
     * A tap on the button resets the value.
     */
    public void setClearButton(View button) {
        mClearButton = button;
        if (mClearButton != null) {
            mClearButton.setOnClickListener(v -> resetValue());
        }
        updateClearButton();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mOnChangeListener = listener;
    }

    public TextInputEditText getEditText() {
        return mEditText;
    }

    private void updateClearButton() {
        if (mClearButton != null) {
            // A null, "0" or empty value all count as no value and hide the button.
            boolean empty = mValue.getValue() == null || mValue.getValue().equals("0") || mValue.getValue().isEmpty();
            mClearButton.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }
}
