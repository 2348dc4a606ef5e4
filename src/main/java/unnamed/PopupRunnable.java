/*
 * Runnable that does one of two jobs for an ActionBarDelegate, chosen by kind. Kind 0 flushes
 * queued panel-menu invalidations. Every other kind shows the action-mode popup and either fades
 * it in or shows it at once.
 */
package unnamed;

import android.view.View;

public final class PopupRunnable implements Runnable {
   public final byte kind;
   public final ActionBarDelegate delegate;

   public PopupRunnable(ActionBarDelegate delegate, byte kind) {
      this.kind = kind;
      this.delegate = delegate;
   }

   @Override
   public final void run() {
      byte kind = this.kind;
      ActionBarDelegate delegate = this.delegate;
      switch (kind) {
         case 0:
            // Invalidate the panel menus that were queued for refresh.
            if ((delegate.pendingMenuFeatures & 1) != 0) {
               delegate.invalidatePanelMenu(0);
            }

            // Bit 0x1000 of the pending mask maps to panel 108, and bit 1 maps to panel 0.
            if ((delegate.pendingMenuFeatures & 0x1000) != 0) {
               delegate.invalidatePanelMenu(108);
            }

            // Both fields are reset after the pass, so later requests start from an empty mask.
            delegate.menuInvalidatePosted = false;
            delegate.pendingMenuFeatures = 0;
            return;
         default:
            // Show the action mode popup, fading it in once the layout is ready.
            delegate.actionModePopup.showAtLocation(delegate.actionModeView, 55, 0, 0);
            // Any running fade is cancelled before a new one starts, so only one animation changes
            // the view's alpha.
            ViewAnimation current = delegate.fadeAnim;
            if (current != null) {
               current.cancel();
            }

            if (delegate.subDecorInstalled) {
               View subDecor = delegate.subDecor;
               // The fade runs only when the sub-decor is installed and already laid out.
               // Otherwise the view is made visible at full alpha at once.
               if (subDecor != null && subDecor.isLaidOut()) {
                  delegate.actionModeView.setAlpha(0.0F);
                  ViewAnimation animator = ViewHelper.animate(delegate.actionModeView);
                  animator.alpha(1.0F);
                  delegate.fadeAnim = animator;
                  // The listener gets this runnable and kind 0.
                  animator.setListener(new ActionModeListener(this, (byte) 0));
                  return;
               }
            }

            delegate.actionModeView.setAlpha(1.0F);
            delegate.actionModeView.setVisibility(View.VISIBLE);
            return;
      }
   }
}
