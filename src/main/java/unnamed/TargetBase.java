package unnamed;

/**
 * Base of targets; the int is the kind of target, and NamedTarget passes 0.
 */
public abstract class TargetBase {
    public final int kind;

    public TargetBase(int kind) {
        this.kind = kind;
    }
}
