/*
 * Adds a fixed string before or after the input according to a type byte: 0 puts the affix first,
 * and any other value appends it. toString labels the instance as a prefix or suffix transformer
 * quoting the stored string.
 */
package unnamed;

public final class AffixTransformer extends EncodeContext {
    public final String affix;
    /**
     * Only 0 selects prefixing; every other value, including negative ones, takes the suffix
     * branch in both transform and toString.
     */
    public final byte type;

    public AffixTransformer(String prefix, byte type) {
        super(0);
        this.type = type;
        this.affix = prefix;
    }

    @Override
    public final String transform(String input) {
        int kind = this.type;
        String affix = this.affix;
        String result;
        switch (kind) {
            case 0:
                // For type 0 the affix is passed ahead of the input, so affix "ab" and input "cd"
                // give "abcd".
                result = JsonKeys.concat(new StringBuilder(), affix, input);
                break;
            default:
                // Any non-zero type, e.g. affix "ab" with input "cd", yields "cdab".
                result = input + affix;
                break;
        }
        return result;
    }

    @Override
    public final String toString() {
        int kind = this.type;
        String label = this.affix;
        switch (kind) {
            case 0:
                label = JsonKeys.concat(new StringBuilder("[PrefixTransformer('"), label, "')]");
                break;
            default:
                label = JsonKeys.concat(new StringBuilder("[SuffixTransformer('"), label, "')]");
                break;
        }
        return label;
    }
}
