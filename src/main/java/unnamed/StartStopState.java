package unnamed;

/**
 * Whether its owner is between start and stop.
 */
public final class StartStopState {
    public boolean started;
}
