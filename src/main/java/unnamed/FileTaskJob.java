/*
 * Journals a new file task in a JSON store. apply takes the store object and scans its "tasks"
 * array for an entry with the same id. It then appends a copy of the record, creating the array
 * when the store has none.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store update that journals a new file-task receipt: appends the record to the store's
 * "tasks", refusing a task id that is already recorded.
 */
public final class FileTaskJob implements Function {
    /**
     * Stored as a copy made from its JSON text, so later edits to this object do not reach the
     * stored entry.
     */
    public final JSONObject record;
    public final String taskId;
    public final String kind;
    public final String path;
    public final String destination;
    public final JSONObject host;
    public final SessionHub receipts;

    public FileTaskJob(JSONObject record, String taskId, String kind, String path, String destination, JSONObject host, SessionHub receipts) {
        this.record = record;
        this.taskId = taskId;
        this.kind = kind;
        this.path = path;
        this.destination = destination;
        this.host = host;
        this.receipts = receipts;
    }

    @Override
    public Object apply(Object value) {
        try {
            JSONObject store = (JSONObject) value;
            // A missing or non-array "tasks" gives null here; the fresh array then reaches the
            // store through the put below.
            JSONArray tasks = store.optJSONArray("tasks");
            if (tasks == null) {
                tasks = new JSONArray();
            }
            for (int i = 0; i < tasks.length(); i++) {
                // Entries that are not JSON objects come back null and are skipped.
                JSONObject task = tasks.optJSONObject(i);
                if (task != null && taskId.equals(task.optString("id"))) {
                    ErrorReporter.fail("TASK_BUSY", "任务编号已在运行。");
                }
            }
            store.put("tasks", tasks.put(new JSONObject(record.toString())));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Any throwable from the body is rethrown unchanged, checked ones included, since
            // apply cannot declare them.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
