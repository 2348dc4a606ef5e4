package unnamed;

import java.io.EOFException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * okio's Buffer: a byte queue written at the end and read from the front. The bytes live in one
 * growable segment, so head is either null (empty) or a ring of one segment.
 */
public final class Buffer {
    public BufferSegment head;
    public long size;

    // Returns the segment with room for count more bytes, compacting or growing it as needed.
    private BufferSegment writable(int count) {
        BufferSegment segment = this.head;
        if (segment == null) {
            segment = new BufferSegment(Math.max(8192, count));
            this.head = segment;
            return segment;
        }
        if (segment.data.length - segment.limit < count) {
            int length = segment.limit - segment.pos;
            byte[] data = length + count <= segment.data.length ? segment.data
                    : new byte[Math.max(segment.data.length * 2, length + count)];
            System.arraycopy(segment.data, segment.pos, data, 0, length);
            segment.data = data;
            segment.pos = 0;
            segment.limit = length;
        }
        return segment;
    }

    // Drops count bytes from the front; an emptied segment is released.
    private void consume(int count) {
        BufferSegment segment = this.head;
        segment.pos += count;
        this.size -= count;
        if (segment.pos == segment.limit) {
            this.head = null;
        }
    }

    // Fails like okio with EOFException when fewer than byteCount bytes are buffered.
    private void require(long byteCount) {
        if (this.size < byteCount) {
            throw Buffer.<RuntimeException>sneakyThrow(new EOFException());
        }
    }

    public byte getByte(long index) {
        AppUtils.checkOffsetAndCount(this.size, index, 1L);
        return this.head.data[this.head.pos + (int) index];
    }

    public boolean exhausted() {
        return this.size == 0L;
    }

    public byte readByte() {
        require(1L);
        byte b = this.head.data[this.head.pos];
        consume(1);
        return b;
    }

    public byte[] readByteArray(long byteCount) {
        if (byteCount < 0L || byteCount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("byteCount: " + byteCount);
        }
        require(byteCount);
        byte[] bytes = new byte[(int) byteCount];
        if (byteCount > 0L) {
            System.arraycopy(this.head.data, this.head.pos, bytes, 0, bytes.length);
            consume(bytes.length);
        }
        return bytes;
    }

    public String readString(long byteCount, Charset charset) {
        return new String(readByteArray(byteCount), charset);
    }

    public String readUtf8() {
        return readString(this.size, StandardCharsets.UTF_8);
    }

    public void skip(long byteCount) {
        require(byteCount);
        if (byteCount > 0L) {
            consume((int) byteCount);
        }
    }

    public Buffer writeByte(int b) {
        BufferSegment segment = writable(1);
        segment.data[segment.limit++] = (byte) b;
        this.size++;
        return this;
    }

    // Moves byteCount bytes from the front of source to the end of this buffer.
    public void write(Buffer source, long byteCount) {
        byte[] bytes = source.readByteArray(byteCount);
        BufferSegment segment = writable(bytes.length);
        System.arraycopy(bytes, 0, segment.data, segment.limit, bytes.length);
        segment.limit += bytes.length;
        this.size += bytes.length;
    }

    public Buffer writeUtf8(String string) {
        return writeUtf8Range(string, 0, string.length());
    }

    // Unpaired surrogates are written as '?', as String.getBytes does.
    public Buffer writeUtf8Range(String string, int beginIndex, int endIndex) {
        byte[] bytes = string.substring(beginIndex, endIndex).getBytes(StandardCharsets.UTF_8);
        BufferSegment segment = writable(bytes.length);
        System.arraycopy(bytes, 0, segment.data, segment.limit, bytes.length);
        segment.limit += bytes.length;
        this.size += bytes.length;
        return this;
    }

    // Writes the code point as 1 to 4 UTF-8 bytes; a lone surrogate becomes '?'.
    public Buffer writeCodePoint(int codePoint) {
        if (codePoint < 0x80) {
            writeByte(codePoint);
        } else if (codePoint < 0x800) {
            writeByte(codePoint >> 6 | 0xc0);
            writeByte(codePoint & 0x3f | 0x80);
        } else if (codePoint >= 0xd800 && codePoint <= 0xdfff) {
            writeByte('?');
        } else if (codePoint < 0x10000) {
            writeByte(codePoint >> 12 | 0xe0);
            writeByte(codePoint >> 6 & 0x3f | 0x80);
            writeByte(codePoint & 0x3f | 0x80);
        } else if (codePoint <= 0x10ffff) {
            writeByte(codePoint >> 18 | 0xf0);
            writeByte(codePoint >> 12 & 0x3f | 0x80);
            writeByte(codePoint >> 6 & 0x3f | 0x80);
            writeByte(codePoint & 0x3f | 0x80);
        } else {
            throw new IllegalArgumentException("Unexpected code point: 0x" + Integer.toHexString(codePoint));
        }
        return this;
    }

    // Lower-case hex without leading zeros, so 300 is written as "12c".
    public Buffer writeHex(long value) {
        return writeUtf8(Long.toHexString(value));
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
