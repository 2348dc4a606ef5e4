package unnamed;

/**
 * FontResourcesParserCompat.FamilyResourceEntry: the font files a font-family resource lists, by
 * resource id.
 */
public final class FontFamilyEntry {
    public final int[] fontIds;

    public FontFamilyEntry(int[] fontIds) {
        this.fontIds = fontIds;
    }
}
