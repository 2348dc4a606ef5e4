package unnamed;

import java.io.Serializable;

/** Implementation of {@link ClassResolver} that always returns {@code null}. */
public final class NullClassResolver
implements ClassResolver, Serializable {
    /**
     * Holds no fields, so every deserialized instance behaves identically.
     */
    @Override
    public final Class resolveClass(Class cls) {
        return null;
    }
}
