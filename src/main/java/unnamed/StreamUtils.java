package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reading helpers for transfers: the SHA-256 of exactly size bytes of a stream, and a whole
 * stream as bytes. The check runs before every read, so a cancel stops the read at the next chunk.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Lowercase hex SHA-256 of the stream, which must hold exactly size bytes: a shorter or a
     * longer stream fails with FILE_CHANGED. progress, when given, gets the bytes read so far,
     * starting with 0.
     */
    public static String hash(InputStream input, long size, StateListener check, Function progress) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long done = 0L;
        int zeroReads = 0;
        if (progress != null) {
            progress.apply(0L);
        }
        while (true) {
            check.invoke();
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, Math.max(1L, size - done)));
            if (read < 0) {
                break;
            }
            if (read == 0) {
                // A source that keeps returning nothing would spin forever.
                if (++zeroReads >= 3) {
                    ErrorReporter.fail("TRANSFER_STALLED", "数据源连续返回空数据，操作已停止；请先核实任务状态。");
                }
                continue;
            }
            zeroReads = 0;
            done += read;
            if (done > size) {
                break;
            }
            digest.update(buffer, 0, read);
            if (progress != null) {
                progress.apply(done);
            }
        }
        if (done != size) {
            ErrorReporter.fail("FILE_CHANGED", "文件长度在读取期间发生变化，请刷新后重试。");
        }
        return SyncUtils.toHex(digest.digest());
    }

    /** Every byte of the stream. */
    public static byte[] readAll(InputStream input, StateListener check) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (true) {
            check.invoke();
            int read = input.read(buffer);
            if (read < 0) {
                return output.toByteArray();
            }
            output.write(buffer, 0, read);
        }
    }
}
