package unnamed;

import java.util.WeakHashMap;

/**
 * ResourcesCompat's caches: inflated color state lists by resources and theme (each a SparseArray
 * of entries by id, guarded by colorStateCacheLock), and one TypedValue per thread.
 */
public abstract class ResourcesCompatCache {
    public static final ThreadLocal typedValueCache = new ThreadLocal();
    public static final WeakHashMap colorStateCache = new WeakHashMap(0);
    public static final Object colorStateCacheLock = new Object();
}
