/*
 * Loads the emoji font and its metadata from a font provider on an executor, not on the caller's
 * thread. load hands a task to the executor. The task fetches the font family, checks each stage
 * of the result, maps the first font's file, and passes a CallDispatcher of typeface and metadata
 * to callback.onEvent. The executor must be set before load is called; the task reports each
 * failure it throws to callback.onError.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.nio.MappedByteBuffer;
import java.util.concurrent.Executor;

/**
 * FontRequestMetadataLoader: fetches the emoji font from the font provider, reads its metadata and
 * hands the repository to the callback, on the executor set under lock.
 */
public final class FontMetadataLoader {
    /**
     * Guards executor; load reads it under this lock but runs the task outside it.
     */
    public final Object lock = new Object();
    public final Context context;
    public final FontRequest request;
    public Executor executor;

    public FontMetadataLoader(Context context, FontRequest request) {
        // The application context is kept, so the loader does not hold a shorter-lived context
        // such as an activity.
        this.context = context.getApplicationContext();
        this.request = request;
    }

    public void load(AppUtils callback) {
        Executor target;
        synchronized (lock) {
            target = executor;
        }
        target.execute(() -> {
            try {
                // A blocking provider query with no cancellation signal.
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                FontsContract.FontInfo[] fonts = result.getFonts();
                if (fonts == null || fonts.length == 0) {
                    throw new RuntimeException("fetchFonts failed (empty result)");
                }
                // Only the first font's result code and URI are checked and mapped, while
                // buildTypeface receives the whole array.
                int fontResult = fonts[0].getResultCode();
                if (fontResult != FontsContract.Columns.RESULT_CODE_OK) {
                    throw new RuntimeException("fetchFonts result is not OK. (" + fontResult + ")");
                }
                Uri uri = fonts[0].getUri();
                Typeface typeface = FontsContract.buildTypeface(context, null, fonts);
                MappedByteBuffer buffer = AppStorageUtils.mapUriToBuffer(context, uri);
                if (typeface == null || buffer == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                callback.onEvent(new CallDispatcher(typeface, AppStorageUtils.readFontMetadata(buffer)));
            } catch (Throwable t) {
                callback.onError(t);
            }
        });
    }
}
