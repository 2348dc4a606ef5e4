/*
 * Deferred action bound to one run and its AiRunService, where mode picks one of two jobs when
 * invoke is called. Mode 0 tears the run down: it asks the SSH manager to cancel the operation on
 * each of the run's sessions and then closes each of the run's session handles. Any other mode
 * checks that the run is still live and that its sessions are unchanged.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class OperationTask implements StateListener {
    public final Run operation;
    public final AiRunService session;
    /**
     * 0 selects cancellation; every other value selects the liveness check.
     */
    public final byte mode;

    public OperationTask(Run operation, AiRunService session, byte mode) {
        this.mode = mode;
        this.operation = operation;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        AiRunService session = this.session;
        Run operation = this.operation;
        byte mode = this.mode;
        switch (mode) {
            case 0 -> {
                // JSONObject.put changes the handle and returns it, so id2 is the same object, now
                // tagged with this run's operationId.
                for (Object entry : Check.toList(operation.targets.listSessionsJson())) {
                    JSONObject handle = (JSONObject) entry;
                    // Failures are swallowed per session, so one bad session does not stop the
                    // rest from being cancelled or the handles from being closed.
                    try {
                        SshSessionManager manager = session.sshManager;
                        JSONObject id2 = handle.put("operationId", operation.id);
                        manager.cancelOperation(id2);
                    } catch (Throwable ignored) {
                        // Failures while cancelling are ignored.
                    }
                }
                Iterator iter2 = operation.extras.handles().iterator();
                while (iter2.hasNext()) {
                    SessionHandle handle = (SessionHandle) iter2.next();
                    session.closeHandle(handle);
                }
            }
            default -> {
                SessionHub targets = operation.targets;
                AtomicBoolean finished = (AtomicBoolean) targets.primary;
                // Identity comparison: a run whose primary flag is set, or one replaced in the
                // runs map under the same id, no longer counts as current.
                boolean stillCurrent = !finished.get() && session.runs.get(operation.id) == operation;
                if (stillCurrent) {
                    targets.checkSessionsUnchanged(session.sshManager.describeSessions());
                } else {
                    // A stale run reports AI_CANCELLED and returns null instead of Unit.INSTANCE.
                    ErrorReporter.report("AI_CANCELLED", "本轮 AI 已停止。");
                    unit = null;
                }
            }
        }
        return unit;
    }
}
