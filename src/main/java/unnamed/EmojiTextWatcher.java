package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * EmojiTextWatcher: puts emoji spans on text typed or pasted into an edit text while enabled.
 */
public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;
    public boolean enabled = true;
    /** Registered while loading, to process the text once the metadata is there. */
    public InitCallback initCallback;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
    }

    /** Processes the whole text once loading has succeeded, keeping the selection. */
    public static void processOnEnable(EditText editText, int loadState) {
        if (loadState != 1 || editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        Editable text = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(text);
        int selectionEnd = Selection.getSelectionEnd(text);
        EmojiRegistry.get().process(text, 0, text.length());
        if (selectionStart >= 0 && selectionEnd >= 0) {
            Selection.setSelection(text, selectionStart, selectionEnd);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only additions can bring new emoji.
        if (editText.isInEditMode() || !enabled || before > count || !(s instanceof Spannable)) {
            return;
        }
        EmojiRegistry.get().process((Spannable) s, start, start + count);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
