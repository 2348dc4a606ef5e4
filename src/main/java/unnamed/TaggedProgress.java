package unnamed;

/**
 * Ties a byte count to the entry it belongs to (kind 0): passes (entry, bytes) on to the
 * folder's progress callback.
 */
public final class TaggedProgress implements Function {
    public final byte kind;
    public final ComputeStep progress;
    public final Object entry;

    public TaggedProgress(ComputeStep progress, Object entry, byte kind) {
        this.kind = kind;
        this.progress = progress;
        this.entry = entry;
    }

    @Override
    public Object apply(Object bytes) {
        try {
            return progress.apply(entry, bytes);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // The folder's progress callbacks throw no checked exception; this only satisfies
            // ComputeStep's declaration.
            throw new IllegalStateException(e);
        }
    }
}
