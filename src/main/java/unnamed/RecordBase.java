package unnamed;

/**
 * Empty base of record types; SerializableRecordBase adds Serializable to it.
 */
public abstract class RecordBase {
    public RecordBase() {
    }
}
