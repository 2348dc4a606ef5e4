/*
 * Parses a base-10 string into a Long and returns null, rather than throwing, for empty input, a
 * lone sign, any non-digit character, or a value outside the long range.
 */
package unnamed;

public abstract class LongParser
extends ParserBase {
  public static Long parseLong(final String asString) {
    asString.getClass();
    JsonMerger.checkRadix(10);
    final int length = asString.length();
    if (length == 0) {
      return null;
    }
    int start = 0;
    final char firstChar = asString.charAt(0);
    long limit = -9223372036854775807L;
    boolean negative;
    // Only a leading '+' or '-' is accepted here; any other character below '0' gives null. '-'
    // widens the limit to Long.MIN_VALUE.
    if (Check.compare(firstChar, 48) < 0) {
      // the first character sorts below '0', so it can only be a sign
      negative = true;
      if (length == 1) {
        return null;
      }
      if (firstChar != '+') {
        if (firstChar != '-') {
          return null;
        }
        limit = Long.MIN_VALUE;
        start = 1;
      } else {
        negative = false;
        start = 1;
      }
    } else {
      negative = false;
    }
    // digits are accumulated as a negative number so that Long.MIN_VALUE fits
    long result = 0L;
    long limitBeforeMul = -256204778801521550L;
    for (int i = start; i < length; i++) {
      final int digit = Character.digit((int) asString.charAt(i), 10);
      if (digit < 0) {
        return null;
      }
      // The first time result drops below the coarse bound, the bound is tightened to limit / 10.
      // A second crossing, or still being below the tightened bound, means overflow.
      if (result < limitBeforeMul) {
        if (limitBeforeMul != -256204778801521550L) {
          return null;
        }
        limitBeforeMul = limit / 10L;
        if (result < limitBeforeMul) {
          return null;
        }
      }
      final long multiplied = result * 10L;
      final long digitValue = digit;
      if (multiplied < limit + digitValue) {
        return null;
      }
      result = multiplied - digitValue;
    }
    if (negative) {
      return result;
    }
    // For example, "12" builds -1, then -12, and returns 12. "-5" builds -5 and returns it
    // unchanged.
    return -result;
  }
}
