package unnamed;

import java.util.Collection;
import java.util.Map;

/**
 * Jackson's class introspector helpers: bindings for JDK types that need no annotation reading,
 * and the property collector for every other type.
 */
public final class BindingResolver {
    /**
     * Primitives, their boxes and String get a binding without mix-ins; other types get null.
     */
    public static Binding findStandardBinding(ResourceFinder config, AnnotationMap type) {
        Class raw = type.rawClass;
        if (raw.isPrimitive() || raw == String.class || raw == Boolean.class || raw == Character.class
                || Number.class.isAssignableFrom(raw) && raw.getName().startsWith("java.lang.")) {
            return new Binding(collectProperties(config, type, null, false));
        }
        return null;
    }

    /**
     * JDK collections and maps (classes of java.util) get a binding without mix-ins; other types
     * get null.
     */
    public static Binding findCollectionBinding(ResourceFinder config, AnnotationMap type) {
        Class raw = type.rawClass;
        if ((Collection.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw))
                && raw.getName().startsWith("java.util.")) {
            return new Binding(collectProperties(config, type, null, false));
        }
        return null;
    }

    public static PropertyCollector collectProperties(ResourceFinder config, AnnotationMap type, MixInResolver mixIns, boolean forSerialization) {
        return new PropertyCollector(config, type, mixIns, forSerialization);
    }
}
