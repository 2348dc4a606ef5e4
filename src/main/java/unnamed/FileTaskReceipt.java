/*
 * Completes a journaled file task in the JSON store. apply finds the first "tasks" entry whose id
 * matches, and writes the task's status and changed count into it. ErrorReporter.fail reports
 * FILE_RECEIPT_MISSING when no entry matches.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store update that completes a file-task receipt: sets the recorded task's status and the
 * number of items it changed.
 */
public final class FileTaskReceipt implements Function {
    public final String status;
    public final int changed;
    public final String taskId;

    public FileTaskReceipt(String status, int changed, String taskId) {
        this.status = status;
        this.changed = changed;
        this.taskId = taskId;
    }

    @Override
    public Object apply(Object value) {
        try {
            JSONObject store = (JSONObject) value;
            JSONArray tasks = store.optJSONArray("tasks");
            // Testing for null in the loop condition sends a store without a "tasks" array
            // straight to the missing-receipt report.
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                if (task != null && taskId.equals(task.optString("id"))) {
                    // The entry is edited in place, so the store sees the change; later entries
                    // with the same id are left alone.
                    task.put("status", status).put("changed", changed);
                    return Unit.INSTANCE;
                }
            }
            ErrorReporter.fail("FILE_RECEIPT_MISSING", "文件任务已结束或记录已释放，请先核实。");
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
