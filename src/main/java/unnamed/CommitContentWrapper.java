/*
 * Intercepts content that an input method commits and hands it to the listener's view through
 * ViewCompat.performReceiveContent, packaged as a clip with the content URI, its description, the
 * link URI and extras. Read permission on the URI is requested first when flag 1 is set. The
 * commit counts as handled only when performReceiveContent returns null; otherwise the wrapped
 * connection's own commitContent runs with the original arguments.
 */
package unnamed;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class CommitContentWrapper extends InputConnectionWrapper {
    /**
     * Its view field must hold an AppCompatEditText, because commitContent casts it to that type.
     */
    public final CommitContentListener listener;

    public CommitContentWrapper(InputConnection inputConnection, CommitContentListener listener) {
        // Passing false makes the wrapper non-mutable, so the wrapped connection is fixed for the
        // wrapper's lifetime.
        super(inputConnection, false);
        this.listener = listener;
    }

    /**
     * The result is true when the view consumes the content; otherwise it is whatever the wrapped
     * connection returns.
     */
    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        ContentInfoCompat contentInfo;
        if (inputContentInfo == null) {
            contentInfo = null;
        } else {
            contentInfo = new ContentInfoCompat(new ContentInfoCompat(inputContentInfo, (byte) 18), (byte) 19);
        }
        // A view that is not an AppCompatEditText fails here with ClassCastException before any
        // permission is requested.
        AppCompatEditText view = (AppCompatEditText) listener.view;

        Bundle extras;
        // flag 1: the IME asks for read permission on the content URI
        if ((flags & 1) != 0) {
            // If requestPermission throws, the content is not delivered to the view, and the
            // unmodified call goes to the wrapped connection.
            try {
                ((InputContentInfo) ((ContentInfoCompat) contentInfo.impl).impl).requestPermission();
            } catch (Exception exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", exception);
                return super.commitContent(inputContentInfo, flags, bundle);
            }

            InputContentInfo inputContentInfo2 = (InputContentInfo) ((ContentInfoCompat) contentInfo.impl).impl;

            // A copy is made so that adding the InputContentInfo never alters the bundle the
            // caller passed in.
            extras = bundle == null ? new Bundle() : new Bundle(bundle);

            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo2);
        } else {
            // Without flag 1 the caller's bundle is passed on as is, and it may be null.
            extras = bundle;
        }

        InputContentInfo androidInfo = (InputContentInfo) ((ContentInfoCompat) contentInfo.impl).impl;

        // The clip holds exactly one item, the content URI, labelled with the content's
        // description.
        ClipData clipData = new ClipData(
                androidInfo.getDescription(), new ClipData.Item(androidInfo.getContentUri())
        );

        ContentInfoBuilder contentUriBuilder;
        // Both branches give the same clip and the same source value 2; only the builder type
        // depends on the API level.
        if (Build.VERSION.SDK_INT >= 31) {
            contentUriBuilder = new ContentInfoCompat(clipData, 2);
        } else {
            ContentInfoBuilderImpl compatBuilder = new ContentInfoBuilderImpl();
            contentUriBuilder = compatBuilder;
            compatBuilder.clip = clipData;
            compatBuilder.source = 2;
        }

        contentUriBuilder.setLinkUri(androidInfo.getLinkUri());
        contentUriBuilder.setExtras(extras);

        // A null return means the view consumed everything, so the wrapped connection is not
        // called.
        if (ViewCompat.performReceiveContent(view, contentUriBuilder.build()) == null) {
            return true;
        }

        // Content the view did not consume falls through with the original, unmodified flags and
        // bundle.
        return super.commitContent(inputContentInfo, flags, bundle);
    }
}
