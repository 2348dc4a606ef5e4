package unnamed;

import com.jcraft.jsch.SftpATTRS;

import org.json.JSONObject;

/**
 * One entry of a file job, in one of two roles. A scanned remote entry of a file operation holds
 * its absolute path, its attributes and their metadata JSON. A planned entry of a folder delivery
 * holds its "/"-joined relative path, whether it is a directory, its size and its SHA-256.
 */
public final class FileEntry {
    public final String path;
    public final SftpATTRS attrs;
    public final JSONObject metadata;
    public final boolean directory;
    public final long size;
    public final String hash;

    public FileEntry(String path, SftpATTRS attrs, JSONObject metadata) {
        this.path = path;
        this.attrs = attrs;
        this.metadata = metadata;
        this.directory = attrs.isDir() && !attrs.isLink();
        this.size = attrs.getSize();
        this.hash = null;
    }

    public FileEntry(String path, boolean directory, long size, String hash) {
        this.path = path;
        this.attrs = null;
        this.metadata = null;
        this.directory = directory;
        this.size = size;
        this.hash = hash;
    }
}
