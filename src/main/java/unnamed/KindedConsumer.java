/*
 * Routes a (result, error) pair from a BiConsumer to one of two callback types that share the same
 * ComputeStep field, with kind choosing which one.
 */
package unnamed;

import java.util.function.BiConsumer;

public final class KindedConsumer implements BiConsumer {
    public final byte kind;
    public final ComputeStep target;

    public KindedConsumer(ComputeStep computeStep, byte kind) {
        this.kind = kind;
        this.target = computeStep;
    }

    public final void accept(Object result, Object error) {
        // kind selects which callback this shared consumer forwards to
        switch (this.kind) {
            case 0: {
                ((TaskCallback) this.target).apply(result, error);
                return;
            }
            case 1: {
                ((EntryCallback) this.target).handle(result, error);
                return;
            }
            // Any kind other than 1, not only 0, is forwarded as a TaskCallback.
            default: {
                ((TaskCallback) this.target).apply(result, error);
                return;
            }
        }
    }
}
