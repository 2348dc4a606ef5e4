package unnamed;

import android.graphics.Typeface;
import android.util.LruCache;

/**
 * The typefaces loaded from resources, by cache key, the least used dropped first.
 */
public final class TypefaceCache extends LruCache<String, Typeface> {
    public TypefaceCache(int maxSize) {
        super(maxSize);
    }
}
