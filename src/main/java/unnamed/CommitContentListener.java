package unnamed;

/**
 * The holder of the view that content committed by an input method is given to.
 */
public final class CommitContentListener {
    public final Object view;

    public CommitContentListener(Object view) {
        this.view = view;
    }
}
