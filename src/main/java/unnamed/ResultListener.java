package unnamed;

/**
 * Receives the parsed result of an activity launched for a result.
 */
public interface ResultListener {
    void onResult(Object result);
}
