package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Resumable receiving of one file into a local part file, and checking a stream against a
 * SHA-256; also Kotlin's setOf. Digests are lowercase hex; a cancel check runs around every read.
 */
public final class TransferUtils {
    private TransferUtils() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /**
     * Receives exactly size bytes from input (which starts at byte 0) into part, which already
     * holds the first offset bytes. Those are read again from input and must equal the part's;
     * the rest is appended. Returns the SHA-256 of the whole file. Progress gets the bytes done so far.
     */
    public static String receiveToFile(InputStream input, File part, long offset, long size,
            CancellationCheck cancellation, Function progress) throws IOException, NoSuchAlgorithmException {
        if (!(0L <= offset && offset <= size)) {
            ErrorReporter.fail("FILE_CHANGED", "本机暂存内容已改变，请先核实。");
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        byte[] local = new byte[65536];
        try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
            if (file.length() != offset) {
                ErrorReporter.fail("FILE_CHANGED", "本机暂存内容已改变，请先核实。");
                return null;
            }
            long done = 0L;
            int zeroReads = 0;
            while (done < size) {
                cancellation.check();
                long limit = done < offset ? offset - done : size - done;
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, limit));
                cancellation.check();
                if (read < 0) {
                    ErrorReporter.fail("FILE_CHANGED", "远端文件长度已改变，请先核实。");
                    return null;
                }
                if (read == 0) {
                    if (++zeroReads >= 3) {
                        ErrorReporter.fail("TRANSFER_STALLED", "数据源连续返回空数据，操作已停止；请先核实任务状态。");
                        return null;
                    }
                    continue;
                }
                zeroReads = 0;
                if (done < offset) {
                    // The part's prefix must match what the source holds now.
                    file.readFully(local, 0, read);
                    for (int i = 0; i < read; i++) {
                        if (buffer[i] != local[i]) {
                            ErrorReporter.fail("FILE_CHANGED", "远端文件与已下载部分不一致，请先核实。");
                            return null;
                        }
                    }
                } else {
                    file.write(buffer, 0, read);
                }
                digest.update(buffer, 0, read);
                done += read;
                report(progress, done);
            }
            if (input.read() >= 0) {
                ErrorReporter.fail("FILE_CHANGED", "远端文件长度已改变，请先核实。");
                return null;
            }
        }
        return toHex(digest.digest());
    }

    /**
     * True when input holds exactly size bytes whose SHA-256 is the expected hex digest. Progress,
     * when given, gets the bytes read so far.
     */
    public static boolean matchesDigest(InputStream input, String expected, long size,
            CancellationCheck cancellation, Function progress) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long done = 0L;
        while (true) {
            cancellation.check();
            int read = input.read(buffer);
            cancellation.check();
            if (read < 0) {
                break;
            }
            done += read;
            if (done > size) {
                return false;
            }
            digest.update(buffer, 0, read);
            report(progress, done);
        }
        return done == size && toHex(digest.digest()).equals(expected);
    }

    private static void report(Function progress, long bytes) {
        if (progress != null) {
            progress.apply(bytes);
        }
    }

    private static String toHex(byte[] digest) {
        return String.format("%064x", new BigInteger(1, digest));
    }
}
