package unnamed;

/**
 * Marks a collection or iterator that Kotlin code sees as read-only (KMappedMarker).
 */
public interface ReadOnlyMarker {
}
