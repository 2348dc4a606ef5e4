/*
 * Lets emoji spans be added to text that may be a PrecomputedText. Span changes go through
 * writable(), which swaps in a SpannableString copy, while every read passes straight to the
 * current delegate without copying.
 */
package unnamed;

import android.text.PrecomputedText;
import android.text.SpannableString;
import android.text.Spannable;

/**
 * UnprecomputeTextOnModificationSpannable: a Spannable over another; a PrecomputedText underneath,
 * which can't take new spans, is copied to a plain SpannableString before the first change.
 */
public final class EmojiSpannable implements Spannable {
    /**
     * Changes made after the copy land on the copy, not on the object passed to the constructor.
     */
    public Spannable delegate;

    public EmojiSpannable(Spannable delegate) {
        this.delegate = delegate;
    }

    /**
     * After the first copy, delegate is a SpannableString, so this check fails and later changes
     * never copy again. SpannableString's constructor keeps the spans the source already had.
     */
    private Spannable writable() {
        if (delegate instanceof PrecomputedText) {
            delegate = new SpannableString(delegate);
        }
        return delegate;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        writable().setSpan(what, start, end, flags);
    }

    @Override
    public void removeSpan(Object what) {
        writable().removeSpan(what);
    }

    @Override
    public <T> T[] getSpans(int start, int end, Class<T> type) {
        // Reads never copy, so a PrecomputedText that is only read stays precomputed.
        return delegate.getSpans(start, end, type);
    }

    @Override
    public int getSpanStart(Object tag) {
        return delegate.getSpanStart(tag);
    }

    @Override
    public int getSpanEnd(Object tag) {
        return delegate.getSpanEnd(tag);
    }

    @Override
    public int getSpanFlags(Object tag) {
        return delegate.getSpanFlags(tag);
    }

    @Override
    public int nextSpanTransition(int start, int limit, Class type) {
        return delegate.nextSpanTransition(start, limit, type);
    }

    @Override
    public int length() {
        return delegate.length();
    }

    @Override
    public char charAt(int index) {
        return delegate.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return delegate.subSequence(start, end);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
