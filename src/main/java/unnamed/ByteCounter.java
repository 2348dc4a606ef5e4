package unnamed;

import java.io.Serializable;

/**
 * A mutable cell holding one long, shared between a function and the lambdas it creates
 * (Kotlin's Ref.LongRef).
 */
public final class ByteCounter implements Serializable {
    public long value;
}
