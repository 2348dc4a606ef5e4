package unnamed;

/**
 * A registered result callback together with the contract that parses its results.
 */
public final class CallbackEntry {
    public final ResultListener callback;
    public final ResultContract contract;

    public CallbackEntry(ResultListener callback, ResultContract contract) {
        this.callback = callback;
        this.contract = contract;
    }
}
