/*
 * Holds a color as a shader, a state list or a plain int. It builds the state-list form from a
 * color resource whose root tag is selector; any other root tag, or none at all, fails with
 * XmlPullParserException.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Shader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ComplexColorCompat: a color that is a plain color, a color state list or a gradient shader.
 */
public final class ComplexColor {
    public final Shader shader;
    public final ColorStateList colorStateList;
    public int color;

    public ComplexColor(Shader shader, ColorStateList colorStateList, int color) {
        this.shader = shader;
        this.colorStateList = colorStateList;
        this.color = color;
    }

    /** Inflates a color resource given as a selector; other root tags are refused. */
    public static ComplexColor inflate(Resources resources, int id, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        XmlResourceParser parser = resources.getXml(id);
        int type;
        do {
            // Steps past the prolog and any text to the first start tag, or to the end of the
            // document when there is none.
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!"selector".equals(parser.getName())) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": unsupported complex color tag "
                    + parser.getName());
        }
        // A second parser from getXml starts the document again, because the first has already
        // moved past the root; color takes the list's default.
        ColorStateList list = ColorStateList.createFromXml(resources, resources.getXml(id), theme);
        return new ComplexColor(null, list, list.getDefaultColor());
    }
}
