package unnamed;

import android.view.View;

/**
 * The presenter of an action menu's overflow: its menu, the anchors its popups open from, and the
 * popups that are open. A sub-menu opened from an action button anchors to pinnedAnchor (the
 * overflow button) or, without one, to defaultAnchor (the menu view).
 */
public class DropdownHost {
    /** The menu the presenter shows. */
    public ActionModeHost secondaryHost;
    /** The open overflow popup, or null. */
    public DropdownPopup actionModeHost;
    /** The open sub-menu popup of an action button, or null. */
    public DropdownPopup listenerSlot;
    public View pinnedAnchor;
    public Object defaultAnchor;
    /** The callback that hears the popups open and close. */
    public TaggedHolder cache;

    public DropdownHost() {
    }
}
