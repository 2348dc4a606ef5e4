package unnamed;

/**
 * An input connection's batch edit: changes between begin and end reach the editor as one.
 */
public interface BatchEditor {
    boolean beginBatchEdit();

    boolean endBatchEdit();
}
