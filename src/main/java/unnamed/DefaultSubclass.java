/*
 * Final subclass of BaseClass that adds no members, only inheriting.
 */
package unnamed;

public final class DefaultSubclass extends BaseClass {
}
