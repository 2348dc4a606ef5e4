package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The copy step of transfers: a byte-exact copy that hashes what it writes.
 */
public final class TransferUtil {
    private TransferUtil() {
    }

    /**
     * Copies exactly size bytes and returns the pair (bytes copied, lowercase hex SHA-256). A
     * source shorter or longer than size fails with FILE_CHANGED. progress, when given, gets the
     * length of each chunk written.
     */
    public static KeyValuePair copy(InputStream input, OutputStream output, long size, StateListener check, Function progress) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long done = 0L;
        int zeroReads = 0;
        while (true) {
            check.invoke();
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, Math.max(1L, size - done)));
            if (read < 0) {
                break;
            }
            if (read == 0) {
                if (++zeroReads >= 3) {
                    ErrorReporter.fail("TRANSFER_STALLED", "数据源连续返回空数据，操作已停止；请先核实任务状态。");
                }
                continue;
            }
            zeroReads = 0;
            if (done + read > size) {
                done += read;
                break;
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            done += read;
            if (progress != null) {
                progress.apply((long) read);
            }
        }
        if (done != size) {
            ErrorReporter.fail("FILE_CHANGED", "文件长度在传输期间发生变化，请刷新后重试。");
        }
        output.flush();
        return new KeyValuePair(done, SyncUtils.toHex(digest.digest()));
    }
}
