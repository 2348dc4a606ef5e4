/*
 * Makes RecordBase subclasses Serializable without adding state.
 */
package unnamed;

import java.io.Serializable;

public abstract class SerializableRecordBase extends RecordBase implements Serializable {
	public SerializableRecordBase() {
		super();
	}
}
