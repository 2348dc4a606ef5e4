package unnamed;

/**
 * A cancellation check between the steps of a transfer (a Kotlin Function0 called as check):
 * it returns when the work may go on and throws the coded failure when it must stop.
 */
public interface CancellationCheck extends StateListener {
    void check();

    @Override
    default Object invoke() {
        check();
        return Unit.INSTANCE;
    }
}
