package unnamed;

/**
 * Where a process handle's results go.
 */
public interface Results {
}
