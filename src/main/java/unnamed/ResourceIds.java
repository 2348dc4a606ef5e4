package unnamed;

/**
 * Ids shared by the tinting resources: current is the id of the resources loader in use, 0
 * while there is none.
 */
public final class ResourceIds {
    public static int current;

    private ResourceIds() {
    }
}
