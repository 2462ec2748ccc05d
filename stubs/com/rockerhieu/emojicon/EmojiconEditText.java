/*
 * Stand-in for the emojicon library's EmojiconEditText (com.rockerhieu.emojicon), which is not
 * served. An EditText inflated from XML; the project uses only what EditText offers (its faces are
 * ImageSpans the project sets itself), so emoji characters show as the font draws them.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
