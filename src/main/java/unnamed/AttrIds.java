package unnamed;

/**
 * The styleable of the emoji edit text; index 14 is whether emoji are enabled. The app's own
 * attribute ids are not known here, so every entry is unset and all attributes read as absent.
 */
public abstract class AttrIds {
    public static final int[] EMOJI_EDIT_TEXT = new int[15];
}
