/*
 * Keeps the clip, source, link URI and extras in its own fields for content built before API 31.
 */
package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * ContentInfoCompat's builder before API 31: keeps the parts itself.
 */
public final class ContentInfoBuilderImpl implements ContentInfoBuilder {
    public ClipData clip;
    public int source;
    public Uri linkUri;
    public Bundle extras;

    public ContentInfoBuilderImpl() {
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public ContentInfoCompat build() {
        // Wraps this builder itself as kind 20, so setter calls made afterwards still show in the
        // result.
        return new ContentInfoCompat(this, (byte) 20);
    }
}
