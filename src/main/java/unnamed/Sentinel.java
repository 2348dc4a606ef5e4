package unnamed;

/**
 * AbstractResolvableFuture's listener marker: TOMBSTONE in the listeners field means they have
 * run, and no listener may be added any more.
 */
public final class Sentinel {
    public static final Sentinel TOMBSTONE = new Sentinel();
}
