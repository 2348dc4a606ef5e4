/*
 * Immutable pair of an injection id and an optional useInput flag, with value-based equality, a
 * matching hash and readable text output. EMPTY holds null in both fields.
 */
package unnamed;

import java.io.Serializable;

public final class JacksonInjectValue implements Serializable {
   /**
    * Shared instance in which both fields are null; it equals any other instance whose fields are
    * also both null.
    */
   public static final JacksonInjectValue EMPTY = new JacksonInjectValue(null, null);
   public final Object id;
   public final Boolean useInput;

   public JacksonInjectValue(Object id, Boolean useInput) {
      this.id = id;
      this.useInput = useInput;
   }

   @Override
   public final boolean equals(Object other) {
      if (other == this) {
         return true;
      }
      if (other == null) {
         return false;
      }
      // Only objects of exactly this class can be equal to it.
      if (other.getClass() == JacksonInjectValue.class) {
         JacksonInjectValue value = (JacksonInjectValue) other;
         Boolean otherUseInput = value.useInput;
         // Each field is compared null-safely: two nulls match, and otherwise equals decides.
         if (this.useInput == null ? otherUseInput == null : this.useInput.equals(otherUseInput)) {
            Object otherId = value.id;
            if (this.id == null) {
               return otherId == null;
            }
            return this.id.equals(otherId);
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      // With id null and useInput null the hash is 1; with an id whose hash is 5 and useInput TRUE
      // (hash 1231) it is 6 + 1231 = 1237, so equal values give equal hashes.
      int hash = 1;
      Object id = this.id;
      if (id != null) {
         hash = 1 + id.hashCode();
      }
      Boolean useInput = this.useInput;
      if (useInput != null) {
         return useInput.hashCode() + hash;
      }
      return hash;
   }

   @Override
   public final String toString() {
      // For example, id "a" with useInput null prints as JacksonInject.Value(id=a,useInput=null).
      return String.format("JacksonInject.Value(id=%s,useInput=%s)", this.id, this.useInput);
   }
}
