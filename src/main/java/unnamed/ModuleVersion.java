/*
 * Immutable holder of a module's version: three numeric parts, a snapshot tag and coordinate
 * strings. The constructor sets all six fields once, storing each value exactly as given.
 */
package unnamed;

/**
 * Jackson's Version: a module's version numbers, snapshot tag and Maven coordinates.
 */
public final class ModuleVersion {
    public final int major;
    public final int minor;
    public final int patch;
    public final String snapshotInfo;
    public final String groupId;
    public final String artifactId;

    public ModuleVersion(int major, int minor, int patch, String snapshotInfo, String groupId, String artifactId) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.snapshotInfo = snapshotInfo;
        this.groupId = groupId;
        this.artifactId = artifactId;
    }
}
