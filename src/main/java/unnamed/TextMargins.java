/*
 * Removes a leading "|" margin from multi-line text. The text is split into lines, a blank first
 * or last line is dropped, and each remaining line loses whitespace plus "|" where present. The
 * results are then joined back into one string.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class TextMargins extends TextUtilsBase {

    public static String trimMargin(String text) {
        if (PathUtils.isBlank("|")) {
            Require.fail("marginPrefix must be non-blank string.");
            return null;
        }

        List<String> lines = PathUtils.splitLines(text);
        int estimatedLength = text.length();
        lines.size();

        int lastLineIndex = lines.size() - 1;
        ArrayList processedLines = new ArrayList();
        int i = 0;

        // i follows the line index so the first and last lines can be recognized.
        for (Object obj : lines) {
            int index = i + 1;
            if (i < 0) {
                ListUtil.throwIndexOverflow();
                throw null;
            }
            String line = (String) obj;
            String firstNonWhitespaceCharIndex;
            // Only a blank first or last line is dropped; blank lines in between are kept.
            if ((i == 0 || i == lastLineIndex) && PathUtils.isBlank(line)) {
                firstNonWhitespaceCharIndex = null;
            } else {
                int length = line.length();
                int i2 = 0;
                while (true) {
                    if (i2 >= length) {
                        i2 = -1;
                        break;
                    }
                    char codePoint = line.charAt(i2);
                    if (!JsonMerger.isWhitespace(codePoint)) {
                        break;
                    }
                    i2++;
                }
                // Example: "   |abc" has its first non-whitespace character at 3, which is "|", so
                // "abc" is kept; "  abc" has no "|" there and is kept whole, as is an
                // all-whitespace inner line (i2 = -1).
                if (i2 == -1 || !PathChecks.startsWithAt(line, "|", i2, false)) {
                    firstNonWhitespaceCharIndex = null;
                } else {
                    firstNonWhitespaceCharIndex = line.substring("|".length() + i2);
                }

                if (firstNonWhitespaceCharIndex == null) {
                    firstNonWhitespaceCharIndex = line;
                }
            }

            if (firstNonWhitespaceCharIndex != null) {
                processedLines.add(firstNonWhitespaceCharIndex);
            }
            i = index;
        }

        // The builder is presized to the input length.
        StringBuilder stringBuilder = new StringBuilder(estimatedLength);
        ByteArrays.joinTo$default(processedLines, stringBuilder);
        return stringBuilder.toString();
    }
}
