/*
 * Helpers for a segmented Buffer. readLine takes the text that ends at a known newline offset, and
 * select matches the buffered bytes against a trie of options packed into an int array, following
 * the ring of segments without consuming anything. HEX_DIGIT_BYTES holds the lowercase hex digit
 * bytes. In DIGIT_COUNT_LIMITS, index n holds the largest value with n decimal digits, with -1 at
 * index 0 and Long.MAX_VALUE at 19.
 */
package unnamed;

public abstract class BufferUtil {
    public static final byte[] HEX_DIGIT_BYTES;
    public static final long[] DIGIT_COUNT_LIMITS;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(Charsets.UTF_8);
        HEX_DIGIT_BYTES = bytes;
        DIGIT_COUNT_LIMITS = new long[]{-1, 9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, 9999999999L, 99999999999L, 999999999999L, 9999999999999L, 99999999999999L, 999999999999999L, 9999999999999999L, 99999999999999999L, 999999999999999999L, Long.MAX_VALUE};
    }

    // Reads up to the newline at the given index, dropping a preceding carriage return.
    public static final String readLine(Buffer buffer, long newline) {
        // newline is an offset from the start of the buffer. When the byte before it is 13
        // (carriage return), the string stops short of that byte and both bytes are skipped, so
        // "ab\r\n" with newline 3 yields "ab".
        if (newline > 0) {
            long beforeNewline = newline - 1;
            if (buffer.getByte(beforeNewline) == 13) {
                String line = buffer.readString(beforeNewline, Charsets.UTF_8);
                buffer.skip(2L);
                return line;
            }
        }
        // Otherwise only the newline byte is skipped after the line; newline 0 gives an empty
        // line.
        String line = buffer.readString(newline, Charsets.UTF_8);
        buffer.skip(1L);
        return line;
    }

    // Walks the options trie over the buffered bytes and returns the matched option index.
    public static final int select(Buffer buffer, SelectOptions options, boolean selectTruncated) {
        BufferSegment head = buffer.head;
        // An empty buffer matches nothing: the result is -2 when truncated matches are requested,
        // else -1.
        if (head == null) {
            return selectTruncated ? -2 : -1;
        }
        byte[] data = head.data;
        int pos = head.pos;
        int limit = head.limit;
        int[] trie = options.trie;
        BufferSegment segment = head;
        // Holds the last option whose bytes were fully matched by a prefix of the input; it is
        // returned when the walk stops on a mismatch.
        int prefixIndex = -1;
        int triePos = 0;
        loop0: while (true) {
            // Each node opens with a count and a prefix option index (-1 for none). A negative
            // count means a literal run of that many bytes; a positive count means a choice among
            // that many bytes.
            int scanOrSelect = trie[triePos];
            int possiblePrefixIndex = trie[triePos + 1];
            triePos += 2;
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }
            if (segment == null) {
                break;
            }
            int nextPos;
            int nextStep;
            if (scanOrSelect < 0) {
                // Scan: every byte of the run must match.
                int trieLimit = (scanOrSelect * (-1)) + triePos;
                while (true) {
                    nextPos = pos + 1;
                    int current = data[pos] & 255;
                    int nextTriePos = triePos + 1;
                    if (current != trie[triePos]) {
                        return prefixIndex;
                    }
                    boolean scanComplete = nextTriePos == trieLimit;
                    // Segments form a ring, so arriving back at head means the input is used up.
                    // If the literal run is still unfinished, the loop exits to the truncated
                    // result.
                    if (nextPos == limit) {
                        segment = segment.next;
                        nextPos = segment.pos;
                        data = segment.data;
                        limit = segment.limit;
                        if (segment == head) {
                            if (!scanComplete) {
                                break loop0;
                            }
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                // Select: the byte must match one of the choices.
                nextPos = pos + 1;
                int current = data[pos] & 255;
                // A select node lists its bytes, then the same number of next steps. With count 2
                // at triePos 20, trie[20] and trie[21] are compared, and a match takes its next
                // step from trie[22] or trie[23].
                int selectLimit = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectLimit) {
                        return prefixIndex;
                    }
                    if (current == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.next;
                            nextPos = segment.pos;
                            data = segment.data;
                            limit = segment.limit;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is a final option index; a negative one is the negated trie
            // position of the next node.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        // Reached when input runs out at a node boundary or in the middle of a literal run;
        // truncated mode reports -2 because more bytes could still change the match.
        if (selectTruncated) {
            return -2;
        }
        return prefixIndex;
    }
}
