package unnamed;

/**
 * Cleanup after a folder download. A stage folder still held (never delivered, or delivered under
 * the real name but not verified) is removed, so a failed or cancelled download leaves no partial
 * folder in the picked one; should the provider refuse, the task's "stage" names it.
 */
public final class StageFolders {
    private StageFolders() {
    }

    public static void cleanUp(String taskId, Object stage, Object rollback) {
        if (!(stage instanceof DocumentNode)) {
            return;
        }
        // Runs while another failure is on its way out, so it must not throw. A folder renamed to
        // the real name goes back to its stage name first, so it never stays there unchecked.
        try {
            if (rollback instanceof DocumentNode) {
                ((DocumentNode) rollback).renameTo(".up-shell-" + taskId + ".part");
            }
            ((DocumentNode) stage).delete();
        } catch (Exception ignored) {
        }
    }
}
