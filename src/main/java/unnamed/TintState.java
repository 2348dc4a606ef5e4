package unnamed;

import android.content.res.ColorStateList;

/**
 * A tint for one state of a drawable: the state set and the tint list to colour it from.
 */
public final class TintState {
    public final int[] stateSet;
    public final ColorStateList tintList;

    public TintState(int[] stateSet, ColorStateList tintList) {
        this.stateSet = stateSet;
        this.tintList = tintList;
    }
}
