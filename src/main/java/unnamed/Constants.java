/*
 * Holds a single int constant, ZERO, which the static initializer sets to 0.
 */
package unnamed;

public abstract class Constants {
    public static final int ZERO;

    static {
        ZERO = 0;
    }
}
