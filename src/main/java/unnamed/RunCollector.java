package unnamed;

import android.text.Spannable;

/**
 * The emoji processor's callbacks, by kind. Kind 15 marks an emoji as shown in text style when it
 * is the whole of the given text; any other kind puts an emoji span on each run of the text, which
 * must then be Spannable.
 */
public final class RunCollector implements RunCallback {
    public final byte kind;
    public final CharSequence text;

    public RunCollector(CharSequence text, byte kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public boolean onRun(CharSequence sequence, int start, int end, GlyphMetadata metadata) {
        switch (kind) {
            case 15:
                if (start == 0 && end == text.length()) {
                    metadata.flags |= 4;
                    return false;
                }
                return true;
            default:
                if ((metadata.flags & 4) == 0) {
                    ((Spannable) text).setSpan(new EmojiSpan(metadata), start, end, 33);
                }
                return true;
        }
    }

    /** The text the runs were found in. */
    @Override
    public Object result() {
        return text;
    }
}
