package unnamed;

/**
 * Delivers a staged folder under its real name and keeps what a failed delivery must undo: state
 * holds the renamed folder from the rename until the delivered tree has been verified.
 */
public final class RollbackTracker {
    public Object state;

    public RollbackTracker() {
    }

    /**
     * Checks the name is free, runs the commit step, renames the stage to name and verifies the
     * delivered tree; a verifier that gives nothing back fails with TRANSFER_UNKNOWN.
     */
    public void deliver(String name, DocumentChecker nameFree, StateListener beforeCommit, FileSink rename, DirectorySink stage, StateListener verify) {
        nameFree.invoke();
        if (beforeCommit.invoke() == null) {
            ErrorReporter.report("TRANSFER_UNKNOWN", "交付状态未能确认，请先核实。");
        }
        state = stage.invoke();
        rename.invoke();
        if (verify.invoke() == null) {
            ErrorReporter.report("TRANSFER_UNKNOWN", "已提交目录未能核实，请先核实 " + name + "。");
        }
        state = null;
    }
}
