/*
 * Serializable base for value types whose subclasses wrap values as `IdKey`, test compatibility
 * and cast to a class. By default `convert` throws and `normalize` returns the instance itself.
 */
package unnamed;

import java.io.Serializable;

public abstract class ValueType implements Serializable {
	public abstract IdKey wrap(Object value);

	public Object convert(Object object) {
		throw new UnsupportedOperationException();
	}

	public ValueType normalize() {
		return this;
	}

	public abstract boolean isCompatible(ValueType valueType);

	public abstract ValueType castTo(Class returnClass);
}
