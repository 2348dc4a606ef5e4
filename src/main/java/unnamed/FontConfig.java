package unnamed;

/**
 * FontRequestEmojiCompatConfig: the emoji setup that loads its metadata through a font request.
 */
public final class FontConfig {
    public final FontMetadataLoader metadataLoader;

    public FontConfig(FontMetadataLoader metadataLoader) {
        this.metadataLoader = metadataLoader;
    }
}
