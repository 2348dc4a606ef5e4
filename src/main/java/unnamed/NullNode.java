/*
 * Singleton JSON null node: type code 5, token VALUE_NULL, and every NullNode is equal with the
 * constant hash 4.
 */
package unnamed;

public final class NullNode extends ValueNode {
   public static final NullNode INSTANCE = new NullNode();

   @Override
   public boolean equals(Object o) {
      return o == this || o instanceof NullNode;
   }

   @Override
   public int getType() {
      return 5;
   }

   @Override
   public JsonToken asToken() {
      return JsonToken.VALUE_NULL;
   }

   @Override
   public int hashCode() {
      return 4;
   }
}
