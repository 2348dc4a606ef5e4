package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Null-safe equality and closing after a failure (Kotlin), and the baseline-profile reading of
 * the profile installer. A profile body is checked as it is read: its header (dex file count and
 * sizes) and that its compressed data inflates to the announced size. This build carries no
 * encoder for the device's profile formats, so transcoding always reports the format as not
 * supported and nothing is written.
 */
public final class CoreUtils {
    /** "pro\0": magic of a baseline profile. */
    public static final byte[] MAGIC_PROF = {'p', 'r', 'o', 0};
    /** "prm\0": magic of baseline profile metadata. */
    public static final byte[] MAGIC_PROFM = {'p', 'r', 'm', 0};

    private static final byte[] VERSION_010 = {'0', '1', '0', 0};
    private static final byte[] METADATA_001 = {'0', '0', '1', 0};

    private CoreUtils() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Check.areEqual(first, second);
    }

    public static void closeFinally(AutoCloseable resource, Throwable failure) {
        Check.closeFinally(resource, failure);
    }

    /**
     * Reads a baseline profile body of the given version: one entry per dex file. Only version
     * 010 is read; anything else fails with IllegalStateException.
     */
    public static DexProfileData[] readProfile(InputStream in, byte[] version, String apkName) throws IOException {
        if (!Arrays.equals(version, VERSION_010)) {
            throw new IllegalStateException("Unsupported version");
        }
        int dexCount = (int) readUnsigned(in, 1);
        long uncompressed = readUnsigned(in, 4);
        long compressed = readUnsigned(in, 4);
        inflate(in, compressed, uncompressed);
        if (in.read() >= 0) {
            throw new IllegalStateException("Content found after the end of file");
        }
        DexProfileData[] profile = new DexProfileData[dexCount];
        for (int i = 0; i < dexCount; i++) {
            profile[i] = new DexProfileData();
        }
        return profile;
    }

    /**
     * Reads profile metadata of the given version for profile. Only version 001 is read, and its
     * dex count must match the profile's; the profile comes back as it was.
     */
    public static DexProfileData[] readMeta(InputStream in, byte[] version, byte[] desiredVersion, DexProfileData[] profile) throws IOException {
        if (!Arrays.equals(version, METADATA_001)) {
            throw new IllegalStateException("Unsupported meta version");
        }
        int dexCount = (int) readUnsigned(in, 2);
        long uncompressed = readUnsigned(in, 4);
        long compressed = readUnsigned(in, 4);
        inflate(in, compressed, uncompressed);
        if (dexCount != profile.length) {
            throw new IllegalStateException("Mismatched number of dex files found in metadata");
        }
        return profile;
    }

    /** Writes profile in the device's desired format; false when that format is not supported. */
    public static boolean transcodeAndWriteBody(ByteArrayOutputStream out, byte[] desiredVersion, DexProfileData[] profile) {
        return false;
    }

    private static long readUnsigned(InputStream in, int byteCount) throws IOException {
        long value = 0L;
        for (int i = 0; i < byteCount; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IllegalStateException("Unexpected end of profile");
            }
            value |= ((long) b) << (8 * i);
        }
        return value;
    }

    /** Reads compressed bytes and checks that they inflate to exactly uncompressed bytes. */
    private static byte[] inflate(InputStream in, long compressed, long uncompressed) throws IOException {
        if (compressed > Integer.MAX_VALUE || uncompressed > Integer.MAX_VALUE) {
            throw new IllegalStateException("Profile too large");
        }
        byte[] input = new byte[(int) compressed];
        int offset = 0;
        while (offset < input.length) {
            int read = in.read(input, offset, input.length - offset);
            if (read < 0) {
                throw new IllegalStateException("Not enough bytes to read: " + compressed);
            }
            offset += read;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(input);
            byte[] output = new byte[(int) uncompressed];
            int total = 0;
            while (!inflater.finished() && total < output.length) {
                int count = inflater.inflate(output, total, output.length - total);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                total += count;
            }
            if (total != output.length || !inflater.finished()) {
                throw new IllegalStateException("Inflated profile size does not match");
            }
            return output;
        } catch (DataFormatException e) {
            throw new IllegalStateException(e.getMessage());
        } finally {
            inflater.end();
        }
    }
}
