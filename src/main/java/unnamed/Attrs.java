package unnamed;

/**
 * Attribute id arrays (styleables) of the alert dialog and of the background tint. Ids of the
 * app's own attributes are generated with its resources, which this tree does not hold: their
 * slots are 0, which matches no attribute, so they read as unset.
 */
public final class Attrs {
    /**
     * layout, buttonIconDimen, buttonPanelSideLayout, listItemLayout, listLayout,
     * multiChoiceItemLayout, showTitle, singleChoiceItemLayout (AlertController reads them by
     * these indices).
     */
    public static final int[] ALERT_DIALOG = {android.R.attr.layout, 0, 0, 0, 0, 0, 0, 0};

    /**
     * background, backgroundTint, backgroundTintMode.
     */
    public static final int[] BACKGROUND_TINT = {android.R.attr.background, android.R.attr.backgroundTint,
            android.R.attr.backgroundTintMode};

    private Attrs() {
    }
}
