/*
 * An EditText with keyboard suggestions turned off that reports to a listener each text change
 * that changes the text's length.
 */
package net.mideren.filemanagerlib.Search;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

public class SearchEditText extends AppCompatEditText {
    private TextChangeListener listener;
    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only edits that change the length are reported, so replacing one character with another
        // (1 removed, 1 added) is not. A listener must be set before the first such edit.
        if(lengthBefore != lengthAfter)
            listener.onTextChange(text.toString());
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public interface TextChangeListener {
        void onTextChange(String text);
    }
}
