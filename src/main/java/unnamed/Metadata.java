package unnamed;

/**
 * Jackson's PropertyMetadata: extra facts about a property; DEFAULT carries none.
 */
public final class Metadata {
    public static final Metadata DEFAULT = new Metadata();
}
