package unnamed;

import android.util.Log;

import org.json.JSONObject;

/**
 * Writes a line to the system log for each file task started: its id and kind, never its paths.
 */
public final class TaskJournal {
    private TaskJournal() {
    }

    public static void record(JSONObject record) {
        Log.i("UP-Shell", "file-task " + record.optString("id") + " " + record.optString("kind") + " " + record.optString("status"));
    }
}
