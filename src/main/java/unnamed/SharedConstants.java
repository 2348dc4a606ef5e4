/*
 * Holds one shared DispatchHolder constant, built with the byte value 19.
 */
package unnamed;

public abstract class SharedConstants {
   public static final DispatchHolder DEFAULT_TYPE = new DispatchHolder((byte)19);
}
