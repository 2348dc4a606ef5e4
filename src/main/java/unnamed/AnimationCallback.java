package unnamed;

/**
 * ViewPropertyAnimatorListener: told when a view's property animation starts, ends or is cancelled.
 */
public interface AnimationCallback {
    void onStart();

    void onEnd();

    void onCancel();
}
