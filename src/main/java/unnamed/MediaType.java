package unnamed;

import java.nio.charset.Charset;

/**
 * okhttp's MediaType: a parsed Content-Type such as "application/json; charset=utf-8". It prints
 * as the text it was parsed from; ParseUtils.parseContentType makes one.
 */
public final class MediaType {
    public final String mediaType;
    public final String type;
    public final String subtype;
    public final String charsetName;

    public MediaType(String mediaType, String type, String subtype, String charsetName) {
        this.mediaType = mediaType;
        this.type = type;
        this.subtype = subtype;
        this.charsetName = charsetName;
    }

    // The declared charset, or null when there is none or the platform does not know it.
    public static Charset charset(MediaType mediaType) {
        if (mediaType == null || mediaType.charsetName == null) {
            return null;
        }
        try {
            return Charset.forName(mediaType.charsetName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return this.mediaType;
    }
}
