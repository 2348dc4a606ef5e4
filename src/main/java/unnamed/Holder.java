package unnamed;

/**
 * A value held for later, tagged by kind: the calls the HTTP dispatcher promoted to run, or the
 * key under which a view model's name travels in its creation extras (NAME_KEY).
 */
public final class Holder {
    /** The creation-extras key for the name a view model is stored under. */
    public static final Holder NAME_KEY = new Holder(null, (byte) 0);

    public final byte kind;
    public final Object value;

    public Holder(Object value, byte kind) {
        this.value = value;
        this.kind = kind;
    }
}
