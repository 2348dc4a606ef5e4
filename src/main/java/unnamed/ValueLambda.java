package unnamed;

/**
 * A function of no argument that returns the value it was made with, e.g. the seed of a
 * generated sequence.
 */
public final class ValueLambda implements StateListener {
    public final Object value;
    public final byte kind;

    /**
     * kind is the tag of the merged lambda class; every kind used returns value.
     */
    public ValueLambda(Object value, byte kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return value;
    }
}
