package unnamed;

/**
 * Insets: the four distances, in pixels, that something covers at the window's edges.
 */
public final class InsetSide {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public InsetSide(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
