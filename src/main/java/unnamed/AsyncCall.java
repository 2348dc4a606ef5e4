package unnamed;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * okhttp's RealCall.AsyncCall: the job the dispatcher runs on its pool for one call. It hands the
 * response or the failure to callback and then tells the dispatcher it is finished. Calls to one
 * host share callsPerHost.
 */
public final class AsyncCall implements Runnable {
    public final Call call;
    public final FutureCallback callback;
    public AtomicInteger callsPerHost = new AtomicInteger(0);

    public AsyncCall(Call call, FutureCallback callback) {
        this.call = call;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Response response;
            try {
                response = this.call.getResponse();
            } catch (IOException e) {
                this.callback.onFailure(this.call, e);
                return;
            } catch (RuntimeException | Error e) {
                this.call.cancel();
                this.callback.onFailure(this.call, new IOException("canceled due to " + e, e));
                throw e;
            }
            this.callback.onResponse(this.call, response);
        } finally {
            CallDispatcher.dispatch(this.call.client.dispatcher, null, null, this, 3);
        }
    }
}
