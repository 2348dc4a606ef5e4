package unnamed;

import android.content.Intent;

/**
 * Turns what a launched activity returned into the result its caller wants.
 */
public abstract class ResultContract {
    public abstract Object parseResult(Intent data, int resultCode);
}
