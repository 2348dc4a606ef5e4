package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * ResourcesCompat.ColorStateListCacheEntry: an inflated color state list, with the configuration
 * and theme it is good for (themeHash 0 for no theme).
 */
public final class CacheEntry {
    public final ColorStateList value;
    public final Configuration configuration;
    public final int themeHash;

    public CacheEntry(ColorStateList value, Configuration configuration, Resources.Theme theme) {
        this.value = value;
        this.configuration = configuration;
        this.themeHash = theme == null ? 0 : theme.hashCode();
    }
}
