/*
 * Serializable, immutable two-value pair. It is used, for example, as a key/value entry for
 * SyncUtils.buildJsonObject, and it prints as "(first, second)".
 */
package unnamed;

import java.io.Serializable;

public final class KeyValuePair implements Serializable {
   public final Object first;
   public final Object second;

   public KeyValuePair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof KeyValuePair)) {
         return false;
      } else {
         KeyValuePair other = (KeyValuePair) o;
         // Both parts must match under Check.areEqual, with first compared before second.
         if (!Check.areEqual(this.first, other.first)) {
            return false;
         } else {
            return Check.areEqual(this.second, other.second);
         }
      }
   }

   @Override
   public int hashCode() {
      Object first = this.first;
      // A null part hashes as 0. For example, parts hashing to 1 and 2 give 1 * 31 + 2 = 33.
      int result = (first == null ? 0 : first.hashCode()) * 31;
      Object second = this.second;
      return result + (second != null ? second.hashCode() : 0);
   }

   @Override
   public String toString() {
      StringBuilder builder = (new StringBuilder()).append('(').append(this.first).append(", ");
      builder.append(this.second);
      builder.append(')');
      return builder.toString();
   }
}
