package unnamed;

/**
 * The context a coroutine scope runs in (kotlinx CoroutineContext); nu returns it.
 */
public interface pu {
}
