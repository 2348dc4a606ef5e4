/*
 * Value object that holds a remote path, a relative path and an expected JSON object, with
 * equality and hashing over all three.
 */
package unnamed;

import org.json.JSONObject;

public final class PathEntry {
    public final String path;
    public final String relative;
    public final JSONObject expected;

    /**
     * The JSON argument comes first but is stored as expected, and the two strings that follow
     * must stay in path, relative order.
     */
    public PathEntry(JSONObject reader, String remotePath, String relativePath) {
        this.path = remotePath;
        this.relative = relativePath;
        this.expected = reader;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof PathEntry) && this.path.equals(((PathEntry) obj).path) && this.relative.equals(((PathEntry) obj).relative) && this.expected.equals(((PathEntry) obj).expected);
        }
        return true;
    }

    public final int hashCode() {
        // Combines the hashes with a multiplier of 31 in the order path, relative, expected.
        return this.expected.hashCode() + ((this.relative.hashCode() + (this.path.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Entry(path=" + this.path + ", relative=" + this.relative + ", expected=" + this.expected + ')';
    }
}
