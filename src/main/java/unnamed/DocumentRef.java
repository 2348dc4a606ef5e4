package unnamed;

import java.io.Serializable;

/**
 * A mutable cell holding one object, shared between a function and the lambdas it creates
 * (Kotlin's Ref.ObjectRef).
 */
public final class DocumentRef implements Serializable {
    public Object value;
}
