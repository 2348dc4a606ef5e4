package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * Content handed over by an input method, in one class by kind: 18 the platform InputContentInfo
 * in impl, 19 InputContentInfoCompat over a kind-18 object in impl, 20 a content payload built by
 * the compat builder in impl, 21 the API 31 builder (a platform ContentInfo.Builder in impl), 22 a
 * content payload that is a platform ContentInfo in impl.
 */
public final class ContentInfoCompat implements ContentInfoBuilder {
    public final byte kind;
    public final Object impl;

    public ContentInfoCompat(Object impl, byte kind) {
        this.kind = kind;
        this.impl = impl;
    }

    public ContentInfoCompat(ClipData clip, int source) {
        this.kind = 21;
        this.impl = ApiHelper.newContentInfoBuilder(clip, source);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        ApiHelper.setLinkUri((ContentInfo.Builder) impl, linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ApiHelper.setExtras((ContentInfo.Builder) impl, extras);
    }

    @Override
    public ContentInfoCompat build() {
        return new ContentInfoCompat(((ContentInfo.Builder) impl).build(), (byte) 22);
    }
}
