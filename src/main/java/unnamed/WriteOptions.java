package unnamed;

/**
 * Jackson's SerializerProvider as node and property writing use it: the config in force.
 */
public class WriteOptions {
    public final MapperConfig config;

    public WriteOptions(MapperConfig config) {
        this.config = config;
    }
}
