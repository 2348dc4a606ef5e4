package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kotlin collection helpers (setOf, asList, a one-item list) and AndroidX ones (a bundle of
 * pairs, a drawable by id), with the app's rules for the stored transfer-task list: the view the
 * front end gets of a task, and dismissing a task. It is also the base of the list classes.
 */
public abstract class CollectionBase {
    /** The record keys that only the transfer service reads (resume state). */
    private static final List<String> RESUME_KEYS = Arrays.asList("uploadResume", "downloadResume", "folderResume");

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return Arrays.asList(items);
    }

    /** A list holding just the receipt, to put in front of the others. */
    public static List<JSONObject> operationsOf(JSONObject receipt) {
        return Collections.singletonList(receipt);
    }

    /**
     * The task as the front end sees it: a copy without the resume state, which stays in the
     * store (resumeAvailable tells whether a resume is possible).
     */
    public static JSONObject wrapTask(JSONObject task) {
        try {
            JSONObject view = new JSONObject(task.toString());
            for (String key : RESUME_KEYS) {
                view.remove(key);
            }
            return view;
        } catch (Throwable thrown) {
            throw CollectionBase.<RuntimeException>sneakyThrow(thrown);
        }
    }

    /**
     * The task list without taskId. A task still running cannot be dismissed (TASK_BUSY), and one
     * whose outcome is unknown only once the user confirms (TASK_UNCONFIRMED).
     */
    public static JSONArray buildTasks(List<JSONObject> tasks, String taskId, boolean confirmed, boolean running) {
        if (running) {
            ErrorReporter.report("TASK_BUSY", "任务仍在进行，请先取消。");
            return null;
        }
        ArrayList<JSONObject> kept = new ArrayList<>();
        for (JSONObject task : tasks) {
            if (!Check.areEqual(task.optString("id"), taskId)) {
                kept.add(task);
            } else if (!confirmed && !setOf("completed", "failed", "cancelled").contains(task.optString("status"))) {
                ErrorReporter.report("TASK_UNCONFIRMED", "任务结果尚未核实，确认后才能删除记录。");
                return null;
            }
        }
        return new JSONArray(kept);
    }

    /** A bundle holding each pair's value under its key. */
    public static Bundle bundleOf(KeyValuePair... pairs) {
        Bundle bundle = new Bundle(pairs.length);
        for (KeyValuePair pair : pairs) {
            String key = (String) pair.first;
            Object value = pair.second;
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("Illegal value type " + value.getClass().getCanonicalName() + " for key \"" + key + '"');
            }
        }
        return bundle;
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }

    // Lets checked exceptions pass through methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
