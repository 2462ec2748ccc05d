/*
 * Stand-in for the emojicon library's EmojiconTextView (com.rockerhieu.emojicon), which is not
 * served. A TextView inflated from XML; the project uses only what TextView offers (its faces are
 * ImageSpans the project sets itself), so emoji characters show as the font draws them.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
