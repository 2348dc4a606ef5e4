package unnamed;

import com.jcraft.jsch.ChannelSftp;

import java.util.LinkedHashMap;

/**
 * Looks up the scanned remote entry of a manifest entry, in one of two roles chosen by the
 * constructor: with (channel, entries) it opens the remote file for reading; with (entries,
 * channel) it checks the remote entry still matches its scan.
 */
public final class EntryLookup implements Callback {
    public final byte kind;
    public final ChannelSftp channel;
    public final LinkedHashMap entries;

    public EntryLookup(ChannelSftp channel, LinkedHashMap entries) {
        this.kind = 0;
        this.channel = channel;
        this.entries = entries;
    }

    public EntryLookup(LinkedHashMap entries, ChannelSftp channel) {
        this.kind = 1;
        this.channel = channel;
        this.entries = entries;
    }

    @Override
    public Object invoke(Object entry) {
        try {
            PathEntry scanned = (PathEntry) entries.get(((RemoteFileInfo) entry).path);
            if (scanned == null) {
                ErrorReporter.raise("RESUME_RECORD", "文件夹恢复项目无效。");
            }
            if (kind == 0) {
                return channel.get(RemotePathUtil.escapeGlob(scanned.path));
            }
            RemotePathUtil.statIfMatches(channel, scanned.path, scanned.expected, false);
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
