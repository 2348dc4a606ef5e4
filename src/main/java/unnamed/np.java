package unnamed;

import java.io.Serializable;

public final class np implements Serializable {
   /**
    * Shared instance with both fields null.
    */
   public static final np c = new np(null, null);
   public final Object a;
   public final Boolean b;

   public np(Object a, Boolean b) {
      this.a = a;
      this.b = b;
   }

   /**
    * Two values are equal when both fields match, with null equal only to null, keeping equals
    * consistent with hashCode.
    */
   @Override
   public final boolean equals(Object other) {
      if (other == this) {
         return true;
      }
      if (other == null) {
         return false;
      }
      if (other.getClass() == np.class) {
         np value = (np) other;
         Boolean otherUseInput = value.b;
         if (this.b == null ? otherUseInput == null : this.b.equals(otherUseInput)) {
            Object otherId = value.a;
            if (this.a == null) {
               return otherId == null;
            }
            return this.a.equals(otherId);
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      // Example: both fields null gives 1. A null field adds nothing.
      int hash = 1;
      Object id = this.a;
      if (id != null) {
         hash = 1 + id.hashCode();
      }
      Boolean useInput = this.b;
      if (useInput != null) {
         return useInput.hashCode() + hash;
      }
      return hash;
   }

   @Override
   public final String toString() {
      return String.format("JacksonInject.Value(id=%s,useInput=%s)", this.a, this.b);
   }
}
