package unnamed;

/**
 * Cleanup after a folder download. A delivery that was renamed but not verified is renamed back
 * to its stage name, so an unchecked folder never stays under the real name; a stage that was
 * never delivered stays for the user to check.
 */
public final class StageFolders {
    private StageFolders() {
    }

    public static void cleanUp(String taskId, boolean stagePresent, Object rollback) {
        if (!stagePresent || !(rollback instanceof DocumentNode)) {
            return;
        }
        // Runs while another failure is on its way out, so it must not throw.
        try {
            ((DocumentNode) rollback).renameTo(".up-shell-" + taskId + ".part");
        } catch (Exception ignored) {
        }
    }
}
