/*
 * Watches touches on an anchor view and, once a press drags out of it, sends the rest of the
 * gesture to a popup's list. Until then, DOWN posts two delayed tasks and UP or CANCEL removes
 * them. A MOVE past the anchor's bounds plus touch slop also removes them and asks the subclass
 * through onForwardStarted. Once forwarding starts, the anchor gets a synthetic CANCEL. Later
 * events are shifted into list coordinates until the list stops taking them or the gesture ends,
 * and then the popup is dismissed. Detaching resets the drag state.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class ForwardingTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
	public int activePointerId;
	public final View anchorView;
	public boolean dragging;
	public final int longPressTimeout;
	public DelayedPressTask longPressTask;
	public final int[] screenLocation;
	public DelayedPressTask tapTask;
	public final int tapTimeout;
	public final float touchSlop;

	public ForwardingTouchListener(View anchor) {
		this.screenLocation = new int[2];
		this.anchorView = anchor;
		anchor.setLongClickable(true);
		this.anchorView.addOnAttachStateChangeListener(this);
		this.touchSlop = ViewConfiguration.get(this.anchorView.getContext()).getScaledTouchSlop();
		int tapTimeout = ViewConfiguration.getTapTimeout();
		this.tapTimeout = tapTimeout;
		// The midpoint of the tap and long-press timeouts: 100 and 400 give 250.
		this.longPressTimeout = (ViewConfiguration.getLongPressTimeout() + tapTimeout) / 2;
	}

	@Override // android.view.View.OnAttachStateChangeListener
	public final void onViewAttachedToWindow(View v) {
	}

	@Override // android.view.View.OnAttachStateChangeListener
	public final void onViewDetachedFromWindow(View v) {
		this.dragging = false;
		this.activePointerId = -1;
		DelayedPressTask task = this.longPressTask;
		if (task != null) {
			this.anchorView.removeCallbacks(task);
		}
	}

	@Override // android.view.View.OnTouchListener
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		// Kept so the event that ends forwarding still returns true.
		boolean wasDragging = this.dragging;
		View anchor = this.anchorView;
		boolean forwarding;
		if (wasDragging) {
			boolean keepForwarding = false;
			PopupHelper popup = getPopup();
			if (popup != null && popup.isShowing()) {
				PopupListView listView = popup.getListView();
				if (listView != null && listView.isShown()) {
					// translate the event from the anchor's coordinates into the list's
					MotionEvent forwardedEvent = MotionEvent.obtainNoHistory(motionEvent);
					int[] location = this.screenLocation;
					// Adding the anchor's screen position and then subtracting the list's moves
					// the point from anchor space to list space.
					anchor.getLocationOnScreen(location);
					forwardedEvent.offsetLocation(location[0], location[1]);
					listView.getLocationOnScreen(location);
					forwardedEvent.offsetLocation(-location[0], -location[1]);
					boolean consumed = listView.onForwardedEvent(forwardedEvent, this.activePointerId);
					forwardedEvent.recycle();
					int actionMasked = motionEvent.getActionMasked();
					// Forwarding goes on only while the list takes the event and it is not UP (1)
					// or CANCEL (3).
					keepForwarding = consumed && actionMasked != 1 && actionMasked != 3;
				}
			}
			// dismissPopup returns true here, so forwarding ends unless a subclass returns false.
			forwarding = keepForwarding || !dismissPopup();
		} else {
			forwarding = false;
			if (anchor.isEnabled()) {
				switch (motionEvent.getActionMasked()) {
					case 0:
						// The first pointer's id is the one later MOVE events track.
						this.activePointerId = motionEvent.getPointerId(0);
						DelayedPressTask pressTask = this.longPressTask;
						if (pressTask == null) {
							// Both tasks are made once and reused on later presses.
							pressTask = new DelayedPressTask(this, (byte) 0);
							this.longPressTask = pressTask;
						}
						// The mode-0 task runs after the tap timeout and the mode-1 task after the
						// averaged timeout.
						anchor.postDelayed(pressTask, this.tapTimeout);
						DelayedPressTask secondTask = this.tapTask;
						if (secondTask == null) {
							secondTask = new DelayedPressTask(this, (byte) 1);
							this.tapTask = secondTask;
						}
						anchor.postDelayed(secondTask, this.longPressTimeout);
						break;
					case 1:
					case 3:
						cancelPendingTasks();
						break;
					case 2:
						int pointerIndex = motionEvent.findPointerIndex(this.activePointerId);
						// The index is negative once the tracked pointer is gone, and then the
						// move is ignored.
						if (pointerIndex >= 0) {
							float x = motionEvent.getX(pointerIndex);
							float y = motionEvent.getY(pointerIndex);
							float slop = this.touchSlop;
							// For a 100 px wide anchor and slop 8, x stays inside while it is in
							// [-8, 108).
							float minEdge = -slop;
							// start forwarding once the pointer leaves the anchor by more than the touch slop
							if (!(x >= minEdge) || !(y >= minEdge) || !(x < anchor.getRight() - anchor.getLeft() + slop)
									|| !(y < anchor.getBottom() - anchor.getTop() + slop)) {
								cancelPendingTasks();
								// Stops ancestors from taking the gesture once forwarding may
								// begin.
								anchor.getParent().requestDisallowInterceptTouchEvent(true);
								if (onForwardStarted()) {
									forwarding = true;
								}
							}
						}
						break;
					default:
						break;
				}
			}
			if (forwarding) {
				long now = SystemClock.uptimeMillis();
				// A CANCEL at (0,0) makes the anchor drop its own press handling now that the
				// popup owns the gesture.
				MotionEvent cancelEvent = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0);
				anchor.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
		}
		this.dragging = forwarding;
		return forwarding || wasDragging;
	}

	public final void cancelPendingTasks() {
		View anchor = this.anchorView;
		DelayedPressTask secondTask = this.tapTask;
		if (secondTask != null) {
			anchor.removeCallbacks(secondTask);
		}
		DelayedPressTask pressTask = this.longPressTask;
		if (pressTask != null) {
			anchor.removeCallbacks(pressTask);
		}
	}

	/**
	 * Returns true whether or not a popup was showing.
	 */
	public boolean dismissPopup() {
		PopupHelper popup = getPopup();
		if (popup == null || !popup.isShowing()) {
			return true;
		}
		popup.dismiss();
		return true;
	}

	public abstract PopupHelper getPopup();

	public abstract boolean onForwardStarted();
}
