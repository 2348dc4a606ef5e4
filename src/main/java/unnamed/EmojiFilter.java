package unnamed;

/**
 * The emoji processor's span-adding callback: told of each emoji found; false stops the scan.
 */
public interface EmojiFilter {
    boolean filterText(CharSequence text, int start, int end, GlyphMetadata metadata);
}
