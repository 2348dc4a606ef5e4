package unnamed;

/**
 * One open editor file: the connection instance that opened it, its path and text encoding, and
 * the remote state it was read in (owner, group, mode, length and SHA-256), which a save must find
 * unchanged.
 */
public final class CachedEdit {
    public final String instanceId;
    public final String path;
    public final String encoding;
    public final int uid;
    public final int gid;
    public int mode;
    public long bytes;
    public String hash;

    public CachedEdit(String instanceId, String path, String encoding, int uid, int gid, int mode, long bytes, String hash) {
        this.instanceId = instanceId;
        this.path = path;
        this.encoding = encoding;
        this.uid = uid;
        this.gid = gid;
        this.mode = mode;
        this.bytes = bytes;
        this.hash = hash;
    }
}
