package unnamed;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * okhttp Callback that settles a CompletableFuture with the response, or exceptionally with the
 * failure. A response that arrives after the future was settled (cancelled by a caller that gave
 * up) is closed.
 */
public final class FutureCallback {
    public final byte kind;
    public final CompletableFuture future;

    public FutureCallback(CompletableFuture future, byte kind) {
        this.kind = kind;
        this.future = future;
    }

    public void onResponse(Call call, Response response) {
        if (!this.future.complete(response)) {
            response.close();
        }
    }

    public void onFailure(Call call, IOException e) {
        this.future.completeExceptionally(e);
    }
}
