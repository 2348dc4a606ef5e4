package unnamed;

/**
 * Jackson's DeserializationContext as far as called: its config, its type factory, and the
 * generator that definition problems are reported against.
 */
public class ValueKey extends AppStorageUtils {
    public final FlagUtils config;
    public final EmptyAnnotations typeFactory;
    public final Generator generator;

    public ValueKey(FlagUtils config, EmptyAnnotations typeFactory, Generator generator) {
        super(0);
        this.config = config;
        this.typeFactory = typeFactory;
        this.generator = generator;
    }

    @Override
    public FlagUtils getConfig() {
        return config;
    }

    @Override
    public EmptyAnnotations getTypeFactory() {
        return typeFactory;
    }
}
