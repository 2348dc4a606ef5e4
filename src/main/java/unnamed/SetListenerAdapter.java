package unnamed;

/**
 * The one listener a ViewAnimatorSet gives all its animations: the set's listener hears one start
 * when the first animation starts and one end when the last one ends, and the set is then no
 * longer running.
 */
public final class SetListenerAdapter implements AnimationCallback {
    public final ViewAnimatorSet set;
    private boolean started;
    private int ended;

    public SetListenerAdapter(ViewAnimatorSet set) {
        this.set = set;
    }

    @Override
    public void onStart() {
        if (started) {
            return;
        }
        started = true;
        if (set.listener != null) {
            set.listener.onStart();
        }
    }

    @Override
    public void onEnd() {
        ended++;
        if (ended != set.animators.size()) {
            return;
        }
        if (set.listener != null) {
            set.listener.onEnd();
        }
        ended = 0;
        started = false;
        set.running = false;
    }

    @Override
    public void onCancel() {
    }
}
