package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * TypefaceCompat: typefaces from font resources, built on the platform font builders and cached.
 */
public final class TypefaceLoader {
    public static final TypefaceCache cache = new TypefaceCache(16);
    public static final TypefaceLoader impl = new TypefaceLoader();

    public static String cacheKey(Resources resources, int id, String path, int cookie, int style) {
        return resources.getResourcePackageName(id) + '-' + path + '-' + cookie + '-' + id + '-' + style;
    }

    /**
     * Builds a typeface from every font of the family, caches it, and tells the callback on the
     * main thread; null and onFailed when no font loads.
     */
    public static Typeface createFromFontFamily(Context context, FontFamilyEntry family, Resources resources, int id,
            String path, int cookie, int style, FontCallback callback) {
        Typeface typeface = null;
        try {
            FontFamily.Builder builder = null;
            for (int fontId : family.fontIds) {
                Font font = new Font.Builder(resources, fontId).build();
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            }
            if (builder != null) {
                typeface = new Typeface.CustomFallbackBuilder(builder.build()).build();
            }
        } catch (IOException | IllegalArgumentException e) {
            typeface = null;
        }
        if (typeface == null) {
            callback.onFailed();
            return null;
        }
        cache.put(cacheKey(resources, id, path, cookie, style), typeface);
        new Handler(Looper.getMainLooper()).post(new CallbackRunnable(callback, typeface, (byte) 6));
        return typeface;
    }

    /** A typeface from one font file resource; null when it can't be read. */
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path) {
        try {
            Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
