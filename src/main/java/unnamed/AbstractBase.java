/*
 * Abstract base whose two constructors, including the int one, do nothing.
 */
package unnamed;

public abstract class AbstractBase {
   public AbstractBase() {
   }

   public AbstractBase(int i) {
   }
}
