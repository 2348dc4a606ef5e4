package unnamed;

/**
 * One target of a TintedDrawable's tint animation, with the tint state it animates to.
 */
public final class TintTarget {
    public final TintState state;

    public TintTarget(TintState state) {
        this.state = state;
    }
}
