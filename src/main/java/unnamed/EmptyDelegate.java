/*
 * An AppUtils subclass that declares no members of its own.
 */
package unnamed;

public final class EmptyDelegate extends AppUtils {
}
