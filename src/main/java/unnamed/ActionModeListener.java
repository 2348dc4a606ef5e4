package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Listener of the action mode view's fade. Kind 0 (target: the PopupRunnable that shows the
 * popup) makes the view visible when the fade in starts and fully opaque when it ends; any other
 * kind (target: the DispatchHolder of a destroyed mode) hides the view, closes its popup and
 * empties it when the fade out ends. Either way the finished fade is dropped.
 */
public final class ActionModeListener implements AnimationCallback {
    public final Object target;
    public final byte kind;

    public ActionModeListener(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    private ActionBarDelegate delegate() {
        return kind == 0 ? ((PopupRunnable) target).delegate : (ActionBarDelegate) ((DispatchHolder) target).secondary;
    }

    @Override
    public void onStart() {
        if (kind == 0) {
            delegate().actionModeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEnd() {
        ActionBarDelegate delegate = delegate();
        View view = delegate.actionModeView;
        if (kind == 0) {
            view.setAlpha(1.0F);
        } else {
            view.setVisibility(View.GONE);
            if (delegate.actionModePopup != null) {
                delegate.actionModePopup.dismiss();
            } else {
                ViewParent parent = view.getParent();
                if (parent instanceof View) {
                    ViewUpdater.refresh((View) parent);
                }
            }
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).removeAllViews();
            }
        }
        delegate.fadeAnim.setListener(null);
        delegate.fadeAnim = null;
        if (kind != 0) {
            ViewUpdater.refresh(delegate.subDecor);
        }
    }

    @Override
    public void onCancel() {
    }
}
