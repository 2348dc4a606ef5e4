package unnamed;

import java.io.Serializable;

/**
 * Key for an object id, unique per id type and optional scope class.
 */
public final class IdKey implements Serializable
{
    /**
     * Id type (class of id object)
     */
    public final Class type;

    /**
     * Scope within which keys are unique
     */
    public final Class scope;

    /**
     * Id object
     */
    public final Object key;

    /**
     * Let's precalculate the hashCode
     */
    public final int hash;

    /**
     * k must not be null, and t must not be null either, since its name feeds the hash.
     */
    public IdKey(Class t, Class s, Object k) {
        if (k == null) {
            Require.fail("Can not construct IdKey for null key");
            throw null;
        }
        type = t;
        scope = s;
        key = k;
        // The hash uses class names rather than Class objects, so it is the same in every run.
        int h = k.hashCode() + t.getName().hashCode();
        if (s != null) {
            h ^= s.getName().hashCode();
        }
        hash = h;
    }

    @Override
    public final boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null || o.getClass() != IdKey.class) return false;
        IdKey other = (IdKey) o;
        // Types and scopes match by identity, so same-named classes from different loaders give
        // equal hashes but unequal keys.
        return other.key.equals(key) && (other.type == type) && (other.scope == scope);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString()
    {
        String typeName = type.getName();
        String scopeStr = (scope == null) ? "NONE" : scope.getName();
        return String.format("[ObjectId: key=%s, type=%s, scope=%s]",
                key, typeName, scopeStr);
    }
}
