package unnamed;

/**
 * Jackson's POJOPropertiesCollector: the property gathering of one type under one config, with
 * the mix-ins to apply and whether it is for writing.
 */
public final class PropertyCollector {
    public final ResourceFinder config;
    public final AnnotationMap type;
    public final MixInResolver mixIns;
    public final boolean forSerialization;

    public PropertyCollector(ResourceFinder config, AnnotationMap type, MixInResolver mixIns, boolean forSerialization) {
        this.config = config;
        this.type = type;
        this.mixIns = mixIns;
        this.forSerialization = forSerialization;
    }
}
