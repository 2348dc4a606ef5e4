package unnamed;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

/**
 * Turns content committed by an IME into a ClipData and hands it to the view, falling back to the
 * wrapped connection when that is not handled.
 */
public final class no extends InputConnectionWrapper {
    public final nm a;

    public no(InputConnection inputConnection, nm listener) {
        // Not mutable: the target cannot be replaced later.
        super(inputConnection, false);
        this.a = listener;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int n, Bundle bundle) {
        zh0 contentCache;
        if (inputContentInfo == null) {
            contentCache = null;
        } else {
            contentCache = new zh0(new zh0(inputContentInfo, (byte) 18), (byte) 19);
        }
        o5 view = (o5) a.b;

        Bundle extras;
        // flag 1: the IME asks for read permission on the content URI
        if ((n & 1) != 0) {
            try {
                ((InputContentInfo) ((zh0) contentCache.b).b).requestPermission();
            } catch (Exception exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", exception);
                // Without read permission the content is passed to the wrapped connection
                // unchanged.
                return super.commitContent(inputContentInfo, n, bundle);
            }

            InputContentInfo inputContentInfo2 = (InputContentInfo) ((zh0) contentCache.b).b;

            // A copy is made so the caller's bundle is not modified.
            extras = bundle == null ? new Bundle() : new Bundle(bundle);

            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo2);
        } else {
            extras = bundle;
        }

        InputContentInfo androidInfo = (InputContentInfo) ((zh0) contentCache.b).b;

        ClipData clipData = new ClipData(
                androidInfo.getDescription(), new ClipData.Item(androidInfo.getContentUri())
        );

        id contentUriBuilder;
        if (Build.VERSION.SDK_INT >= 31) {
            contentUriBuilder = new zh0(clipData, 2);
        } else {
            jd compatBuilder = new jd();
            contentUriBuilder = compatBuilder;
            compatBuilder.b = clipData;
            compatBuilder.source = 2;
        }

        contentUriBuilder.q(androidInfo.getLinkUri());
        contentUriBuilder.setExtras(extras);

        // A null result counts as handled. Anything else falls back to the wrapped connection.
        if (sh0.e(view, contentUriBuilder.build()) == null) {
            return true;
        }

        return super.commitContent(inputContentInfo, n, bundle);
    }
}
