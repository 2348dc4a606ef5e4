package unnamed;

/**
 * PathParser.PathDataNode: one command of vector path data and its numbers.
 */
public final class PathSegment {
    public final char type;
    public final float[] params;

    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }
}
