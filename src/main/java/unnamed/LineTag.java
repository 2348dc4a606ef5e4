package unnamed;

/**
 * A group of capture-free one-argument functions, chosen by kind: 9 and 15 give a planned entry's
 * path, 10 and 16 a document's name, 11 and 17 whether it is a folder, 12 and 14 its size; 13
 * ignores a progress value; 21 prints a stack frame; 22 gives a throwable's cause.
 */
public final class LineTag implements Function {
    public final byte kind;

    public LineTag(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        switch (kind) {
            case 9:
            case 15:
                return ((FileEntry) value).path;
            case 10:
            case 16:
                return ((DocumentNode) value).getName();
            case 11:
            case 17:
                return ((DocumentNode) value).isDirectory();
            case 12:
            case 14:
                return ((DocumentNode) value).length();
            case 13:
                return Unit.INSTANCE;
            case 21:
                return String.valueOf(value);
            default:
                return ((Throwable) value).getCause();
        }
    }
}
