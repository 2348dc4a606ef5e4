/*
 * Wraps an IME's input connection so that deletions around the cursor go first to
 * SessionHub.deleteInCursorRange over the edit text's contents. Only when that returns false does
 * the wrapped connection delete as usual.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * EmojiInputConnection: an IME's deletions around the cursor take whole emoji, never half of one.
 */
public final class EmojiInputConnection extends InputConnectionWrapper implements BatchEditor {
    public final EditText editText;

    public EmojiInputConnection(EditorInfo editorInfo, InputConnection connection, EditText editText) {
        // Passing false makes the wrapper immutable, so its target can't be swapped later.
        super(connection, false);
        this.editText = editText;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return SessionHub.deleteInCursorRange(this, editText.getEditableText(), beforeLength, afterLength, false)
                || super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // The final true asks for the lengths to be counted in code points rather than UTF-16
        // units.
        return SessionHub.deleteInCursorRange(this, editText.getEditableText(), beforeLength, afterLength, true)
                || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}
