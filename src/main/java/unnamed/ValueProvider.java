package unnamed;

/**
 * LifecycleOwner: something with a lifecycle, which it provides.
 */
public interface ValueProvider {
    AppLifecycle provide();
}
