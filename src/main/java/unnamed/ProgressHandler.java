package unnamed;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hashes one delivered file while the delivery is verified (kinds 0 and 1): reads the document
 * through the transfer's context and reports the hashing like any other verification.
 */
public final class ProgressHandler implements ComputeStep {
    public final byte kind;
    public final SftpFolderTransfer source;
    public final ChecksumSource checksums;
    public final ClientSession session;
    public final AtomicBoolean cancelled;

    public ProgressHandler(SftpFolderTransfer source, ChecksumSource checksums, ClientSession session, AtomicBoolean cancelled, byte kind) {
        this.kind = kind;
        this.source = source;
        this.checksums = checksums;
        this.session = session;
        this.cancelled = cancelled;
    }

    /** The lowercase hex SHA-256 of document, which must hold exactly the entry's size. */
    @Override
    public Object apply(Object document, Object entry) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        DocumentNode file = (DocumentNode) document;
        FileEntry planned = (FileEntry) entry;
        InputStream input = source.context.getContentResolver().openInputStream(file.getUri());
        if (input == null) {
            ErrorReporter.report("TRANSFER_UNKNOWN", "无法重新读取已提交文件。");
        }
        try (InputStream in = input) {
            return StreamUtils.hash(in, planned.size, new ClosedRemoteTimeout(session, cancelled, (byte) 1),
                    checksums.algorithmFor(planned.size, PathUtils.baseName(planned.path)));
        }
    }
}
