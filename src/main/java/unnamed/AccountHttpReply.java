/*
 * Immutable pair of an HTTP status code and a JSON body, with value equality and hashing over both
 * fields.
 */
package unnamed;

import org.json.JSONObject;

public final class AccountHttpReply {
   public final int status;
   public final JSONObject body;

   public AccountHttpReply(int status, JSONObject body) {
      this.status = status;
      this.body = body;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         if (o instanceof AccountHttpReply) {
            AccountHttpReply other = (AccountHttpReply) o;
            // Calls body.equals directly, so a reply with a null body throws here when compared
            // with another reply.
            if (this.status == other.status && this.body.equals(other.body)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      // For example, status 200 contributes 6200, and the body hash is added to that.
      return Integer.hashCode(this.status) * 31 + this.body.hashCode();
   }

   @Override
   public String toString() {
      return "AccountHttpReply(status=" + this.status + ", body=" + this.body + ")";
   }
}
