package unnamed;

/**
 * The wall clock as a Progress: System.currentTimeMillis().
 */
public final class ClockSource implements Progress {
    public static final ClockSource INSTANCE = new ClockSource();

    private ClockSource() {
    }

    @Override
    public Long now() {
        return System.currentTimeMillis();
    }
}
