package unnamed;

import android.util.SparseArray;

import java.nio.ByteBuffer;

/**
 * MetadataRepo.Node: a trie over emoji code point sequences; a node where a sequence ends holds
 * its emoji in entry.
 */
public final class TrieNode {
    public final SparseArray children;
    public GlyphMetadata entry;

    public TrieNode(int capacity) {
        this.children = new SparseArray(capacity);
    }

    /** Adds the emoji under its code points start..end. */
    public void put(GlyphMetadata metadata, int start, int end) {
        MetadataTable item = metadata.table();
        ByteBuffer data = (ByteBuffer) item.data;
        int offset = item.fieldOffset(16);
        int codePoint = 0;
        if (offset != 0) {
            int vector = offset + item.position;
            vector += data.getInt(vector);
            codePoint = data.getInt(vector + 4 + start * 4);
        }
        TrieNode node = (TrieNode) children.get(codePoint);
        if (node == null) {
            node = new TrieNode(1);
            children.put(codePoint, node);
        }
        if (end > start) {
            node.put(metadata, start + 1, end);
        } else {
            node.entry = metadata;
        }
    }
}
