package unnamed;

/**
 * Base of a bound function reference (Kotlin's FunctionReferenceImpl): it records the arity and
 * which function of which class the reference names; the subclass does the call itself.
 */
public abstract class FunctionAdapter {
    public final int arity;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;

    public FunctionAdapter(int arity, Class owner, String name, String signature, int flags) {
        this.arity = arity;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }
}
