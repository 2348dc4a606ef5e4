/*
 * Concrete SyncUtils subclass built through SyncUtils's int constructor with 0.
 */
package unnamed;

public final class JsonUtils extends SyncUtils {
   public JsonUtils() {
      super(0);
   }
}
