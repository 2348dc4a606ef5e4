package unnamed;

/**
 * EmojiProcessor's callback: told of each emoji run found; false stops the scan.
 */
public interface RunCallback {
    boolean onRun(CharSequence text, int start, int end, GlyphMetadata metadata);

    Object result();
}
