package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * ContentInfoCompat's builder before API 31: keeps the parts itself.
 */
public final class jd implements id {
    public ClipData b;
    public int source;
    public Uri linkUri;
    public Bundle extras;

    public jd() {
    }

    @Override
    public void q(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public zh0 build() {
        return new zh0(this, (byte) 20);
    }
}
