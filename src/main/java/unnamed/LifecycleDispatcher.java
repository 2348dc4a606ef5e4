/*
 * One lifecycle observer class plays three roles, chosen by kind. Kind 0 cancels pending input
 * events on an activity's decor view when it stops. Kind 1 releases the host's registry owner and
 * its draw executor on destroy. Any other kind records whether a StartStopState is started. The
 * target must have the type its kind casts to, or a ClassCastException is thrown.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.Window;

public final class LifecycleDispatcher implements LifecycleObserver {
   public final byte kind;
   public final Object target;

   public LifecycleDispatcher(Object target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onStateChanged(ValueProvider owner, LifecycleEvent event) {
      // kind selects which of the observers this instance acts as
      switch (this.kind) {
         case 0:
            Activity activity = (HostActivity)this.target;
            if (event == LifecycleEvent.ON_STOP) {
               Window window = activity.getWindow();
               if (window != null) {
                  // peekDecorView does not create a decor view, so a window that never built one
                  // is left untouched.
                  View decorView = window.peekDecorView();
                  if (decorView != null) {
                     decorView.cancelPendingInputEvents();
                  }
               }
            }
            break;
         case 1:
            HostActivity host = (HostActivity)this.target;
            if (event == LifecycleEvent.ON_DESTROY) {
               host.registryHolder.owner = null;
               // The registry is cleared only when the activity is not being recreated for a
               // configuration change, so its contents survive rotation.
               if (!host.isChangingConfigurations()) {
                  host.getRegistryHolder().clear();
               }

               DrawDeferredExecutor drawExecutor = host.drawExecutor;
               Activity drawHost = drawExecutor.host;
               // Both the posted callback and the draw listener are removed, so neither runs later
               // against the destroyed activity's views.
               drawHost.getWindow().getDecorView().removeCallbacks(drawExecutor);
               drawHost.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(drawExecutor);
            }
            break;
         default:
            StartStopState state = (StartStopState)this.target;
            if (event == LifecycleEvent.ON_START) {
               state.started = true;
            } else if (event == LifecycleEvent.ON_STOP) {
               state.started = false;
            }
      }

   }
}
