/*
 * Wraps a property's name so that two instances with equal strings compare equal and hash alike,
 * which lets them serve as map keys.
 */
package unnamed;

/**
 * Jackson's PropertyName: a property's simple name.
 */
public final class PropertyName {
    public final String value;

    public PropertyName(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof PropertyName && ((PropertyName) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
