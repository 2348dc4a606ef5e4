/*
 * A popup bound to a DropdownHost, built either for a MenuData or for an ActionModeHost; the
 * variant each constructor sets decides what dismiss clears on the host.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public final class DropdownPopup extends PopupWindowBase {
    // 0 = overflow popup, 1 = action button popup
    public final byte variant;
    public final DropdownHost host;

    public DropdownPopup(DropdownHost dropdownHost, Context context, MenuData menuData, View view) {
        super(context, menuData, view, false, 2130903072, 0);
        this.variant = 0;
        this.host = dropdownHost;
        ItemWrapper menuLayout = menuData.layout;
        // Unless bit 32 of the layout flags is set, the anchor becomes the host's pinned anchor,
        // falling back to its default anchor when none is pinned.
        if ((menuLayout.flags & 32) != 32) {
            View view2 = dropdownHost.pinnedAnchor;
            this.anchor = view2 == null ? (View) dropdownHost.defaultAnchor : view2;
        }
        // The popup shares the host's cache and, when a tracker exists, attaches it to that cache.
        TaggedHolder cache = this.cache = dropdownHost.cache;
        LayoutOwner tracker = this.tracker;
        if (tracker != null) {
            tracker.attach(cache);
        }
    }

    public DropdownPopup(DropdownHost dropdownHost, Context context, ActionModeHost actionModeHost, View contentView) {
        super(context, actionModeHost, contentView, true, 2130903072, 0);
        this.variant = 1;
        this.host = dropdownHost;
        this.gravity = 8388613;
        TaggedHolder cache = this.cache = dropdownHost.cache;
        LayoutOwner tracker = this.tracker;
        if (tracker != null) {
            tracker.attach(cache);
        }
    }

    @Override
    public final void dismiss() {
        // Each path clears its own host reference before super.dismiss; the action-mode path first
        // finishes the secondary host if one is present.
        switch (this.variant) {
            case 0:
                this.host.listenerSlot = null;
                super.dismiss();
                return;
            default:
                ActionModeHost secondaryHost = this.host.secondaryHost;
                if (secondaryHost != null) {
                    secondaryHost.finish(true);
                }
                this.host.actionModeHost = null;
                super.dismiss();
                return;
        }
    }
}
