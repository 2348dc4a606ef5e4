package unnamed;

/**
 * Jackson's MapperConfigBase: the settings shared by the reading and writing configs. It answers
 * mix-in lookups from the mix-in resolver it was built with.
 */
public abstract class BaseRequest implements MixInResolver {
    public final BaseSettings session;
    public final ContextProvider provider;
    public final MixInResolver mixIns;
    public final Options options;
    public final Listener listener;
    /**
     * Enum and node feature sets, asked by feature set index (see IntPair.select).
     */
    public final IntPair featureSets;
    public final long mapperFeatures;

    protected BaseRequest(BaseSettings session, ContextProvider provider, MixInResolver mixIns,
            Options options, Listener listener, IntPair featureSets) {
        this.session = session;
        this.provider = provider;
        this.mixIns = mixIns;
        this.options = options;
        this.listener = listener;
        this.featureSets = featureSets;
        this.mapperFeatures = FlagUtils.collectDefaults(Feature.class);
    }

    /**
     * Copies source with other mapper feature bits.
     */
    protected BaseRequest(BaseRequest source, long mapperFeatures) {
        this.session = source.session;
        this.provider = source.provider;
        this.mixIns = source.mixIns;
        this.options = source.options;
        this.listener = source.listener;
        this.featureSets = source.featureSets;
        this.mapperFeatures = mapperFeatures;
    }

    @Override
    public Class findMixIn(Class target) {
        return mixIns == null ? null : mixIns.findMixIn(target);
    }

    public abstract boolean isSupported(Selector selector);
}
