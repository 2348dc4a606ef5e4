package unnamed;

/**
 * Jackson's serialization config: mapper features, writing features and the two node/enum
 * feature sets.
 */
public class MapperConfig extends FlagUtils {
    public final int serializationFeatures;
    public final IntPair features;

    public MapperConfig(int mapperFeatures, int serializationFeatures, IntPair features) {
        super(mapperFeatures);
        this.serializationFeatures = serializationFeatures;
        this.features = features;
    }

    public final boolean isEnabled(SerializationFeature feature) {
        return feature.isEnabledIn(serializationFeatures);
    }

    @Override
    public MapperConfig getConfig() {
        return this;
    }
}
