/*
 * Wraps another KeyListener. onKeyDown first offers delete and forward delete to
 * SessionHub.deleteSpanAtCursor, and the key reaches the delegate only when nothing was removed.
 * Every other call goes straight to the delegate.
 */
package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * EmojiKeyListener: delete and forward delete next to an emoji remove all of it; every other key
 * goes to the wrapped listener.
 */
public final class EmojiKeyListener implements KeyListener {
    public final KeyListener delegate;

    public EmojiKeyListener(KeyListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getInputType() {
        return delegate.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
        // Delete passes false and forward delete passes true. Any other key code leaves deleted
        // false without calling SessionHub.
        boolean deleted = keyCode == KeyEvent.KEYCODE_DEL ? SessionHub.deleteSpanAtCursor(content, event, false)
                : keyCode == KeyEvent.KEYCODE_FORWARD_DEL && SessionHub.deleteSpanAtCursor(content, event, true);
        if (deleted) {
            // A consumed key still clears one-shot meta states, such as a single shift press, as
            // the delegate would have done. Returning true keeps the delegate from deleting a
            // second time.
            MetaKeyKeyListener.adjustMetaAfterKeypress(content);
            return true;
        }
        return delegate.onKeyDown(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
        return delegate.onKeyUp(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable content, KeyEvent event) {
        return delegate.onKeyOther(view, content, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        delegate.clearMetaKeyState(view, content, states);
    }
}
