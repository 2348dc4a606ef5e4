/*
 * Values are compatible only when both have the same runtime class and the identical bound Class.
 */
package unnamed;

public abstract class ClassBoundEquivalence extends ValueType {
    public final Class type;

    public ClassBoundEquivalence(Class type) {
        this.type = type;
    }

    @Override
    public boolean isCompatible(ValueType other) {
        return other.getClass() == getClass() && ((ClassBoundEquivalence) other).type == this.type;
    }
}
