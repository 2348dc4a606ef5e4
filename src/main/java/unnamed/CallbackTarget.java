package unnamed;

/**
 * The target a DispatchHolder of kind 4 calls back.
 */
public interface CallbackTarget {
}
