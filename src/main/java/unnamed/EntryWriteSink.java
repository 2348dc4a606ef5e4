package unnamed;

/**
 * Receives the name of the stage folder a folder download writes into, or null when the provider
 * can't tell it, so the task can point the user at a leftover stage.
 */
public interface EntryWriteSink {
    void accept(Object stageName);
}
