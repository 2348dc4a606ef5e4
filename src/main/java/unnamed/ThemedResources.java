package unnamed;

import android.content.res.Resources;

/**
 * Resources that stand for a base context's resources, so that drawables loaded through them can
 * be tinted; a context whose resources are already of this type is not wrapped again.
 */
public class ThemedResources extends Resources {
    public final Resources base;

    @SuppressWarnings("deprecation")
    public ThemedResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
    }
}
