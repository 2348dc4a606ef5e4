package unnamed;

/**
 * Progress of one step of a file operation: a label, the bytes moved so far and the step's size,
 * shown through listener as "label… n%".
 */
public final class ProgressTracker {
    public final StatusUpdater listener;
    public String label = "";
    public long total;
    public long transferred;

    public ProgressTracker(StatusUpdater listener) {
        this.listener = listener;
    }

    /** Starts a step of total bytes and shows it at once. */
    public void begin(long total, String label) {
        this.total = total;
        this.label = label;
        this.transferred = 0L;
        listener.invoke(message(), true);
    }

    /** The label with the share done; an empty step counts as done. */
    public String message() {
        long percent = total <= 0L ? 100L : Math.min(100L, transferred * 100L / total);
        return label + "… " + percent + "%";
    }
}
