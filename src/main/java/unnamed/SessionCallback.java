package unnamed;

import org.json.JSONObject;

/**
 * Ties an AI tool call to its run. Kind 0 registers the HTTP call of a URL fetch under the run's
 * id, so that stopping the run cancels it; kind 1 checks that the run is still current; kind 2
 * connects a command's exec channel only while the run has not been stopped.
 */
public final class SessionCallback implements Function, ExecListener {
    public final AiRunService service;
    public final JSONObject message;
    public final Run run;
    public final byte kind;

    public SessionCallback(AiRunService service, JSONObject message, Run run, byte kind) {
        this.service = service;
        this.message = message;
        this.run = run;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        if (kind == 0) {
            service.calls.put(run.id, (Call) input);
        }
        // A stop that came before the call was registered is seen here, so nothing is sent.
        service.findRun(message);
        return Unit.INSTANCE;
    }

    /**
     * The check and the connect happen under the run's targets lock, the lock its cancellation
     * holds while it disconnects the run's channels.
     */
    @Override
    public void onPrepared(TaskWrapper task) {
        run.targets.runIfNotCancelled(task);
    }
}
