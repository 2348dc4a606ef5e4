package unnamed;

import android.net.Uri;
import android.os.Bundle;

/**
 * ContentInfoCompat.BuilderCompat: builds the payload of content given to a view (a link URI and
 * extras on top of the clip and its source).
 */
public interface ContentInfoBuilder {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ContentInfoCompat build();
}
