package unnamed;

import java.io.File;

/**
 * Where a resumed single-file download writes: the private resume folder, the part file in it and
 * the byte offset already on disk.
 */
public final class ResumeTarget {
    public final File directory;
    public final File partFile;
    public final long offset;

    public ResumeTarget(File directory, File partFile, long offset) {
        this.directory = directory;
        this.partFile = partFile;
        this.offset = offset;
    }
}
