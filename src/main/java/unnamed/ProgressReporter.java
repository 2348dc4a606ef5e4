package unnamed;

/**
 * Reports the phase of a folder transfer with the bytes done and the total. The folder code calls
 * it as report, its byte callback as update and the commit step as reportStatus: one method.
 */
public interface ProgressReporter {
    void report(String phase, long done, long total);

    default void update(String phase, long done, long total) {
        report(phase, done, total);
    }

    default void reportStatus(String phase, long done, long total) {
        report(phase, done, total);
    }
}
