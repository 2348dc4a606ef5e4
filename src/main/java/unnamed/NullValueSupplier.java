/*
 * Maps a ValueKey to a value; absent keys default to the null value.
 */
package unnamed;

public interface NullValueSupplier {
   Object getNullValue(ValueKey key);

   default Object getAbsentValue(ValueKey key) {
      return this.getNullValue(key);
   }
}
