/*
 * Builds a ColorStateList from a parser placed on its XML, with the platform resolving theme
 * attributes against the given theme.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ColorStateListInflaterCompat: a color state list from its XML, themed.
 */
public abstract class ColorStateListInflater {
    public static ColorStateList inflate(Resources resources, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        // Parse and read failures come straight through as the declared exceptions.
        return ColorStateList.createFromXml(resources, parser, theme);
    }
}
