package unnamed;

/**
 * A sub-menu: a menu opened from one item of its parent menu; layout is that item.
 */
public abstract class MenuData extends ActionModeHost {
    public ItemWrapper layout;

    public MenuData() {
    }
}
