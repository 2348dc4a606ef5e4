/*
 * Listens for visibility changes of an ActionProvider; once ref is set, each change marks the
 * owner's host dirty and asks it to refresh, and before that the change is ignored.
 */
package unnamed;

import android.view.ActionProvider;

public final class ProviderVisibilityListener implements ActionProvider.VisibilityListener {
    public final ActionProvider provider;
    public TaggedHolder ref;

    public ProviderVisibilityListener(MenuItemWrapper host, ActionProvider actionProvider) {
        this.provider = actionProvider;
    }

    public final void onActionProviderVisibilityChanged(boolean z) {
        TaggedHolder ref = this.ref;
        if (ref != null) {
            ItemWrapper wrapper = (ItemWrapper) ref.owner;
            ActionModeHost modeHost = wrapper.host;
            modeHost.dirty = true;
            modeHost.refresh(true);
        }
    }
}
