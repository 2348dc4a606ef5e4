package unnamed;

/**
 * The holder of the view that content committed by an input method is given to.
 */
public final class nm {
    public final Object b;

    public nm(Object b) {
        this.b = b;
    }
}
