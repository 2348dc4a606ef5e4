/*
 * A completion callback that takes a result and an error. Kind 0 clears the plugin's picker busy
 * flag, then resolves or rejects the Invoke. Any other kind acts only on certain errors: it
 * cancels the task's token, sets the status to cancelled, removes the task from the running map
 * and frees its session, then saves the result and pushes an update. Both paths return Unit.
 */
package unnamed;

import app.tauri.plugin.Invoke;
import app.sydator.mobile.engine.MobileEnginePlugin;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class TaskCallback implements ComputeStep { // 选择器调用与文件任务的完成回调。
    public final byte kind; public final Object owner, state;
    public TaskCallback(Object owner, Object state, byte kind) {
        this.kind = kind; this.owner = owner; this.state = state;
    }

    @Override public Object apply(Object first, Object second) {
        try {
            Object value = first;
            Object callback = second;
            switch (kind) {
                case 0: { MobileEnginePlugin plugin = (MobileEnginePlugin) owner;
                    Invoke invoke = (Invoke) state;
                    JSONObject result = (JSONObject) value;
                    Throwable error = (Throwable) callback;
                    // The flag is cleared before the call is settled, so it is released whichever
                    // way the call ends.
                    plugin.pickerBusy.set(false);
                    if (error == null) MobileEnginePlugin.resolve(invoke, result);
                    else MobileEnginePlugin.reject(invoke, error); return Unit.INSTANCE; }
                default: { AtomicBoolean shuttingDown = (AtomicBoolean) owner;
                    FileOperationTask task = (FileOperationTask) state;
                    Unit completed = (Unit) value;
                    Throwable error = (Throwable) callback;
                    // Acts only on an error: a ClosedException whose running is false, or any
                    // other error while shuttingDown is false; a null error just returns Unit.
                    if (error != null && !(error instanceof ClosedException
                        ? ((ClosedException) error).running : shuttingDown.get())) {
                        CancelToken cancelHandle = task.cancelToken;
                        cancelHandle.cancelled.set(true);
                        cancelHandle.fireIfCancelled();
                        JSONObject status = task.status;
                        status.put("status", "cancelled");
                        ((ConcurrentHashMap) task.context.runningTasks).remove(task.taskId); task.session.busy.set(false);
                        task.saveResult(); task.update(Check.areEqual(
                            status.getString("status"), "unknown")
                            ? "任务回执未能保存，请核实文件状态。" : "文件服务已关闭，此操作尚未执行。", true);
                    } return Unit.INSTANCE; }
            }
        } catch (Throwable thrown) {
            // Any throwable, including a JSONException from put or getString, leaves unchanged and
            // undeclared.
            throw rethrow(thrown);
        }
    }

    // 不声明地重新抛出受检异常。
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
