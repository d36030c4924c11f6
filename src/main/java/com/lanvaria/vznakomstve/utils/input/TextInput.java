package com.lanvaria.vznakomstve.utils.input;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Free-text field. The constructor makes typing clear an error shown on the field, so a field
 * marked as required loses the mark as soon as it is filled in.
 */
public class TextInput {

    private final Context mContext;
    private final TextInputEditText mEditText;

    public TextInput(Context context, TextInputEditText editText) {
        mContext = context != null ? context : editText.getContext();
        mEditText = editText;

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs for any change of text, including setValue, so setting a value also
                // removes a shown error.
                if (mEditText.getError() != null) {
                    mEditText.setError(null);
                }
            }
        });
    }

    /**
     * Replaces the text and puts the cursor at its end.
     */
    public void setValue(String value) {
        mEditText.setText(value);
        if (mEditText.getText() != null) {
            // The cursor is set after setText so it can use the new length. For a null value the
            // text is empty and the cursor goes to 0.
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    /**
     * The current text; an empty string when the field has none.
     */
    public CharSequence getValue() {
        return mEditText.getText() != null ? mEditText.getText() : "";
    }

    public TextInputEditText getEditText() {
        return mEditText;
    }

    /**
     * Moves the focus to the field and opens the keyboard for it.
     */
    public void focus() {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT only asks for the keyboard, and the system may decline to show it.
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
