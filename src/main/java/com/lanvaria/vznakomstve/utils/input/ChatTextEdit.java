package com.lanvaria.vznakomstve.utils.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

/**
 * Chat message field: a multi-line emoji text field that still offers the keyboard's action key,
 * so the IME "send" action reaches the editor action listener instead of being replaced by a
 * line break.
 */
public class ChatTextEdit extends EmojiconEditText {

    public ChatTextEdit(Context context) {
        super(context);
    }

    public ChatTextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All three constructors pass straight to the emoji field, so the view can be inflated from
     * XML with or without a style.
     */
    public ChatTextEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The superclass fills outAttrs and adds the no-enter flag for a multi-line field, so the
        // flag can only be cleared after this call.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A multi-line field asks for no enter action by default; clearing the flag brings back
        // the action set in imeOptions (send).
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
