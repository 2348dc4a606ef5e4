package unnamed;

import com.jcraft.jsch.ChannelSftp;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callbacks of a folder's private staging, chosen by kind. Kind 0 runs after a file is staged: the
 * remote file is hashed again and must still give the staged digest. Kind 1 takes the bytes
 * staged so far for one file and reports the folder's progress at most every 100 ms.
 */
public final class StageCallback implements ComputeStep {
    public final byte kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /** Kind 0: scanned entries by path, the channel, the hash progress, the session and its flag. */
    public StageCallback(LinkedHashMap entries, ChannelSftp channel, ChecksumSource checksums, ClientSession session, AtomicBoolean cancelled, byte kind) {
        this.kind = kind;
        this.first = entries;
        this.second = channel;
        this.third = checksums;
        this.fourth = session;
        this.fifth = cancelled;
    }

    /** Kind 1: bytes per file, the bytes done, the time of the last report, the reporter, the total. */
    public StageCallback(LinkedHashMap staged, ByteCounter done, ByteCounter lastReport, ProgressReporter progress, ByteCounter total, byte kind) {
        this.kind = kind;
        this.first = staged;
        this.second = done;
        this.third = lastReport;
        this.fourth = progress;
        this.fifth = total;
    }

    @Override
    public Object apply(Object entry, Object value) {
        try {
            RemoteFileInfo file = (RemoteFileInfo) entry;
            if (kind == 0) {
                PathEntry scanned = (PathEntry) ((LinkedHashMap) first).get(file.path);
                ChecksumSource checksums = (ChecksumSource) third;
                String remote = RemotePathUtil.hashFile((ChannelSftp) second, scanned.path, file.size,
                        new ClosedRemoteTimeout((ClientSession) fourth, (AtomicBoolean) fifth, (byte) 4),
                        checksums.algorithmFor(file.size, PathUtils.baseName(scanned.path)));
                if (!remote.equals(value)) {
                    ErrorReporter.raise("FILE_CHANGED", "源文件校验已改变，未交付不一致目录。");
                }
                return Unit.INSTANCE;
            }
            LinkedHashMap staged = (LinkedHashMap) first;
            ByteCounter done = (ByteCounter) second;
            ByteCounter lastReport = (ByteCounter) third;
            staged.put(file.path, ((Number) value).longValue());
            long sum = 0L;
            for (Object bytes : staged.values()) {
                sum += (Long) bytes;
            }
            done.value = sum;
            long now = System.currentTimeMillis();
            if (now - lastReport.value >= 100) {
                lastReport.value = now;
                ((ProgressReporter) fourth).report("running", done.value, ((ByteCounter) fifth).value);
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
