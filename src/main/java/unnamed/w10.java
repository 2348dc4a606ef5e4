package unnamed;

public final class w10 extends ng0 {
   /**
    * Stateless singleton: every instance is equal to every other and hashes to 4.
    */
   public static final w10 a = new w10();

   @Override
   public boolean equals(Object o) {
      return o == this || o instanceof w10;
   }

   @Override
   public int getType() {
      return 5;
   }

   @Override
   public ft g() {
      return ft.VALUE_NULL;
   }

   @Override
   public int hashCode() {
      return 4;
   }
}
