/*
 * A final subclass that only forwards the class to BaseConstructorAccess.
 */
package unnamed;

public final class ConstructorAccess extends BaseConstructorAccess
{
    public ConstructorAccess(Class<?> cl) throws NoSuchMethodException {
        super(cl);
    }
}
