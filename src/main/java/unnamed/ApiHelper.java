package unnamed;

import android.app.Notification;
import android.content.ClipData;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.Window;

public abstract class ApiHelper {
    public static Font getFont(PositionedGlyphs positionedGlyphs) {
        // Takes the font of glyph 0, which is the one the paint picked for the shaped text.
        return positionedGlyphs.getFont(0);
    }

    public static Font.Builder newFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    /**
     * Shapes the single character " " with context 0 to 1, at origin 0,0, left to right.
     */
    public static PositionedGlyphs shapeText(Paint paint) {
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    /**
     * The remaining methods pass their arguments straight to the platform builders.
     */
    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    /** API 29: the action is an ordinary one, not a contextual suggestion. */
    public static void setNotContextual(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    /** API 29: the system may add its own contextual actions to the notification. */
    public static void allowContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    /** API 29: the notification carries no bubble. */
    public static void clearBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }

    /** API 30: the window draws behind the system bars. */
    public static void applyWindowApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** API 35: the same, for the releases that lay out edge to edge. */
    public static void applyWindowApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
