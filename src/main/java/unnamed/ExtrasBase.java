package unnamed;

import java.util.LinkedHashMap;

/**
 * CreationExtras: extra values handed to a model factory, by key.
 */
public abstract class ExtrasBase {
    public final LinkedHashMap map = new LinkedHashMap();
}
