// Plain stand-in for SuperNova-Emoji (hani.momanii.supernova_emoji_library), written from the app's calls.
// ShowEmojIcon() makes the emoji button open a dialog with a grid of emoji taken from emoji-java;
// tapping one inserts it at the cursor of the edit text and closes the dialog.
package hani.momanii.supernova_emoji_library.Actions;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdurmont.emoji.Emoji;
import com.vdurmont.emoji.EmojiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions implements View.OnFocusChangeListener {
    /** How many emoji the grid offers. */
    private static final int EMOJI_COUNT = 60;
    private static final int COLUMNS = 6;

    private static List<String> sEmoji;

    private final Context mContext;
    private final EmojiconEditText mEditText;
    private final ImageView mEmojiButton;
    private AlertDialog mDialog;

    public EmojIconActions(Context ctx, View rootView, EmojiconEditText emojiconEditText, ImageView emojiButton) {
        mContext = ctx != null ? ctx : emojiButton.getContext();
        mEditText = emojiconEditText;
        mEmojiButton = emojiButton;
    }

    /** Wires the emoji button (and this focus listener on the edit text). */
    public void ShowEmojIcon() {
        mEditText.setOnFocusChangeListener(this);
        mEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmojiDialog();
            }
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Nothing to do: the emoji dialog does not depend on the edit text's focus.
    }

    /**
     * The library's popup in place of the keyboard is replaced here by a dialog, and the keyboard
     * is left as it is.
     */
    private void showEmojiDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        final List<String> emoji = getEmoji();
        final int padding = dp(8);

        GridView grid = new GridView(mContext);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        grid.setPadding(padding, padding, padding, padding);
        grid.setAdapter(new ArrayAdapter<String>(mContext, 0, emoji) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                cell.setText(getItem(position));
                return cell;
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(grid).create();
        grid.setOnItemClickListener((parent, view, position, id) -> {
            insert(emoji.get(position));
            dialog.dismiss();
        });
        mDialog = dialog;
        dialog.show();
    }

    /** Replaces the selection (or inserts at the cursor, or appends when there is none). */
    private void insert(String text) {
        Editable editable = mEditText.getText();
        if (editable == null) {
            mEditText.setText(text);
            return;
        }
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        if (start < 0 || end < 0) {
            start = editable.length();
            end = start;
        }
        editable.replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * The emoticon faces (single code points U+1F600..U+1F64F) that emoji-java knows, in code point
     * order, at most EMOJI_COUNT. (emoji-java lists the longest sequences first, so its head is
     * family and flag sequences.)
     */
    private static synchronized List<String> getEmoji() {
        if (sEmoji == null) {
            TreeSet<Integer> codePoints = new TreeSet<>();
            for (Emoji emoji : EmojiManager.getAll()) {
                String unicode = emoji.getUnicode();
                int codePoint = unicode.codePointAt(0);
                if (Character.charCount(codePoint) == unicode.length()
                        && codePoint >= 0x1F600 && codePoint <= 0x1F64F) {
                    codePoints.add(codePoint);
                }
            }
            List<String> list = new ArrayList<>();
            for (Integer codePoint : codePoints) {
                // Only these faces are offered, whereas the library shows full emoji pages by
                // category.
                if (list.size() >= EMOJI_COUNT) {
                    break;
                }
                list.add(new String(Character.toChars(codePoint)));
            }
            sEmoji = list;
        }
        return sEmoji;
    }
}
