package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * Content handed over by an input method, in one class by kind: 18 the platform InputContentInfo
 * in b, 19 InputContentInfoCompat over a kind-18 object in b, 20 a content payload built by the
 * compat builder in b, 21 the API 31 builder (a platform ContentInfo.Builder in b), 22 a content
 * payload that is a platform ContentInfo in b.
 */
public final class zh0 implements id {
    public final byte kind;
    public final Object b;

    public zh0(Object b, byte kind) {
        this.kind = kind;
        this.b = b;
    }

    public zh0(ClipData clip, int source) {
        this.kind = 21;
        this.b = ApiHelper.newContentInfoBuilder(clip, source);
    }

    @Override
    public void q(Uri linkUri) {
        ApiHelper.setLinkUri((ContentInfo.Builder) b, linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ApiHelper.setExtras((ContentInfo.Builder) b, extras);
    }

    @Override
    public zh0 build() {
        return new zh0(((ContentInfo.Builder) b).build(), (byte) 22);
    }
}
