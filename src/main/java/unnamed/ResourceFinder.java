/*
 * Adds a feature bitmap and a cache to a BaseRequest, and resolves a Binding for a set of
 * annotations. The lookup tries a standard binding first, then a collection binding, and only then
 * builds one from the collected properties. The main constructor starts from the default feature
 * mask. The copying constructor sets the features explicitly and shares the source's cache.
 */
package unnamed;

public final class ResourceFinder
    extends BaseRequest
{
    /**
     * Computed once in the static block from the defaults of Feature. Every instance from the main
     * constructor starts with it.
     */
    public final static int MASK;

    /**
     * Bitmap of {@link Feature}s 
     */
    public final int features;

    public final Cache cache;

    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    public ResourceFinder(BaseSettings session,
                          ContextProvider provider, MixInResolver resolver,
                          Options options, Listener listener, Cache cache, IntPair prof)
    {
        super(session, provider, resolver, options, listener, prof);
        features = MASK;
        this.cache = cache;
    }

    @Override
    public final boolean isSupported(Selector selector) {
        // This checks the inherited featureSets, not the features bitmap held here.
        return featureSets.select(selector);
    }

    static {
        MASK = FlagUtils.collectDefaults(Feature.class);
    }

    public final Binding findOrBuild(AnnotationMap annotations) {
        Binding binding = BindingResolver.findStandardBinding(this, annotations);
        if (binding == null) {
            binding = BindingResolver.findCollectionBinding(this, annotations);
            if (binding == null) {
                // Reached only when neither lookup finds a binding. A new Binding is then built
                // from the collected properties.
                PropertyCollector collector = BindingResolver.collectProperties(this, annotations, this, false);
                return new Binding(collector);
            }
        }
        return binding;
    }

    public final Binding findOrBuildNoCache(AnnotationMap annotations) {
        // Follows the same three-step lookup order as findOrBuild.
        Binding binding = BindingResolver.findStandardBinding(this, annotations);
        if (binding == null) {
            binding = BindingResolver.findCollectionBinding(this, annotations);
            if (binding == null) {
                PropertyCollector collector = BindingResolver.collectProperties(this, annotations, this, false);
                return new Binding(collector);
            }
        }
        return binding;
    }

    /*
    /**********************************************************************
    /* Configuration accessors
    /**********************************************************************
     */

    public final boolean hasFeature(Feature feature) {
        // Any shared bit counts. Example: features 0b110 with mask 0b100 gives 0b100, which is
        // non-zero, so the result is true.
        return (features & feature.mask) != 0;
    }

    /*
    /**********************************************************************
    /* Support for copying
    /**********************************************************************
     */

    public ResourceFinder(ResourceFinder request, long t, int features)
    {
        // The features are replaced by the argument, while the cache object is shared with the
        // source request.
        super(request, t);
        this.features = features;
        cache = request.cache;
    }
}
