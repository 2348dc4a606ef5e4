package unnamed;

/**
 * okhttp's Dns; a is SYSTEM, the platform's own name resolution.
 */
public final class Dns {
    public static final Dns SYSTEM = new Dns();
}
