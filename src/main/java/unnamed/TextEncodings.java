/*
 * Maps short encoding keys to Java charset names and checks whether text can be written without
 * loss. charsetFor resolves a key through the table and reports EDITOR_ENCODING for unknown keys.
 * checkTextForLoss reports binary control characters and unpaired UTF-16 surrogates. Both report
 * problems through ErrorReporter.fail with an error code.
 */
package unnamed;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class TextEncodings {
    public static final Map ENCODINGS;

    static {
        KeyValuePair[] keyValueArr = {new KeyValuePair("utf8", "UTF-8"), new KeyValuePair("utf16le", "UTF-16LE"), new KeyValuePair("utf16be", "UTF-16BE"), new KeyValuePair("gb18030", "GB18030"), new KeyValuePair("big5", "Big5"), new KeyValuePair("shift_jis", "Shift_JIS"), new KeyValuePair("windows1252", "windows-1252")};
        // LinkedHashMap keeps the table in declaration order, with capacity computed from the
        // count of seven entries.
        Map map = new LinkedHashMap<>(MapUtils.mapCapacity(7));
        for (int i = 0; i < 7; i++) {
            KeyValuePair keyValue = keyValueArr[i];
            map.put(keyValue.first, keyValue.second);
        }
        ENCODINGS = map;
    }

    public static Charset charsetFor(String name) {
        Map map = ENCODINGS;
        // Keys must match exactly, so "UTF8" or "utf-8" are not in the table.
        if (map.containsKey(name)) {
            Charset forName = Charset.forName((String) MapUtils.getValue(map, name));
            forName.getClass();
            return forName;
        }
        ErrorReporter.fail("EDITOR_ENCODING", "\u4e0d\u652f\u6301\u6240\u9009\u7f16\u7801\u3002");
        // Null is returned only if the fail call returns normally.
        return null;
    }

    public static void checkTextForLoss(String text) {
        // The class covers U+0000 to U+0008, U+000B and U+000E to U+001F, so tab, line feed, form
        // feed and carriage return pass.
        Pattern compile = Pattern.compile("[\\x00-\\x08\\x0b\\x0e-\\x1f]");
        compile.getClass();
        if (compile.matcher(text).find()) {
            ErrorReporter.fail("EDITOR_BINARY", "\u6587\u4ef6\u5305\u542b\u4e8c\u8fdb\u5236\u63a7\u5236\u5b57\u7b26\uff0c\u8bf7\u4e0b\u8f7d\u540e\u5904\u7406\u3002");
            return;
        }
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A high surrogate must be followed directly by a low one, and the pair is stepped
            // over as one code point, e.g. U+1F600 as D83D DE00.
            if (Character.isHighSurrogate(c)) {
                i++;
                if (i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) {
                    ErrorReporter.fail("EDITOR_ENCODING_LOSS", "\u6587\u672c\u5305\u542b\u4e0d\u5b8c\u6574\u7684 Unicode \u5b57\u7b26\u3002");
                    return;
                }
            } else if (Character.isLowSurrogate(c)) {
                // A low surrogate reached here has no high surrogate before it, because paired
                // ones are skipped above.
                ErrorReporter.fail("EDITOR_ENCODING_LOSS", "\u6587\u672c\u5305\u542b\u4e0d\u5b8c\u6574\u7684 Unicode \u5b57\u7b26\u3002");
                return;
            }
            i++;
        }
    }
}
