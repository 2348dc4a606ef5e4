package unnamed;

/**
 * Jackson's MapperConfig base: the mapper-wide feature bits, and the defaults they start from.
 */
public abstract class FlagUtils {
    public final int mapperFeatures;

    protected FlagUtils(int mapperFeatures) {
        this.mapperFeatures = mapperFeatures;
    }

    /**
     * ORs the default bits of every constant of a feature enum whose constants are Selectors.
     */
    public static int collectDefaults(Class featureClass) {
        int flags = 0;
        for (Object feature : featureClass.getEnumConstants()) {
            flags |= ((Selector) feature).getDefaultMask();
        }
        return flags;
    }

    public final boolean isEnabled(Feature feature) {
        return feature.isEnabledIn(mapperFeatures);
    }

    /**
     * The full (writing-side) config these flags belong to.
     */
    public abstract MapperConfig getConfig();
}
