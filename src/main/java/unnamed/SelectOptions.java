package unnamed;

/**
 * okio's Options: the byte strings to select among, compiled into the trie that BufferUtil.select
 * walks.
 */
public final class SelectOptions {
    public final int[] trie;

    public SelectOptions(int[] trie) {
        this.trie = trie;
    }
}
