// Plain stand-in for SuperNova-Emoji (hani.momanii.supernova_emoji_library), written from the app's calls.
// A plain text view: emoji are shown by the platform font.
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiconTextView extends AppCompatTextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    /**
     * Emojicon attributes in attrs are ignored, unlike the library, which reads them.
     */
    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
