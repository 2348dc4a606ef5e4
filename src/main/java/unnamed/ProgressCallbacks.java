package unnamed;

import org.json.JSONException;

/**
 * A group of small callbacks over one captured value, chosen by kind: 1 hands a job or receipt
 * to an event channel (dispatch), 2 maps an index to a regex match group, 3 runs an action only
 * while an AI run is live (register), 4 and 5 add a chunk's bytes to a file operation's count
 * and publish it.
 */
public final class ProgressCallbacks implements Function {
    public final Object target;
    public final byte kind;

    public ProgressCallbacks(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    /** Kind 1: passes value on to the channel. */
    public void dispatch(Object value) {
        ((EventChannel) target).send(value);
    }

    /** Kind 3: runs action under the run's lock unless the run was cancelled. */
    public void register(StateListener action) {
        ((Run) target).targets.runIfNotCancelled(action);
    }

    @Override
    public Object apply(Object value) {
        switch (kind) {
            case 2:
                return ((MatchResultList) target).group((Integer) value);
            case 4: {
                // Sent with the current message at most every 100 ms.
                FileOperationTask task = (FileOperationTask) target;
                try {
                    task.status.put("bytes", task.status.optLong("bytes") + ((Number) value).longValue());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                task.update(task.status.optString("message"), false);
                return Unit.INSTANCE;
            }
            case 5: {
                ProgressTracker tracker = (ProgressTracker) target;
                tracker.transferred = ((Number) value).longValue();
                tracker.listener.invoke(tracker.message(), false);
                return Unit.INSTANCE;
            }
            default:
                dispatch(value);
                return Unit.INSTANCE;
        }
    }
}
