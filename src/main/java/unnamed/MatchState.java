package unnamed;

import java.nio.ByteBuffer;

/**
 * EmojiProcessor's state machine over the trie: mode 1 waits for the start of an emoji, mode 2 is
 * inside one, at current, depth code points deep.
 */
public final class MatchState {
    public final TrieNode root;
    public TrieNode current;
    public TrieNode matched;
    public int mode = 1;
    public int depth;
    public int lastCodePoint;

    public MatchState(TrieNode root) {
        this.root = root;
        this.current = root;
    }

    public void reset() {
        mode = 1;
        current = root;
        depth = 0;
    }

    /**
     * Whether a single code point counts as an emoji: when followed by the emoji variation
     * selector, or when its metadata says emoji style by default.
     */
    public boolean acceptsSingle() {
        if (lastCodePoint == 0xFE0F) {
            return true;
        }
        MetadataTable item = current.entry.table();
        int offset = item.fieldOffset(6);
        return offset != 0 && ((ByteBuffer) item.data).get(offset + item.position) != 0;
    }
}
