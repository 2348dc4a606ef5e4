package unnamed;

/**
 * One entry of a folder manifest: its "/"-joined path relative to the folder ("" for the folder
 * itself), whether it is a directory, and its size, modification time (seconds) and mode.
 */
public final class RemoteFileInfo {
    public final String path;
    public final boolean directory;
    public final long size;
    public final long modified;
    public final long mode;

    public RemoteFileInfo(String path, boolean directory, long size, long modified, long mode) {
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.modified = modified;
        this.mode = mode;
    }
}
