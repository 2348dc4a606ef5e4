/*
 * An exception whose message is the base message followed by every validation error joined with ",
 * " and closed with a period. fillInStackTrace is overridden to skip stack walking, and the real
 * trace is recorded only when captureStackTrace reaches the superclass method.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class CompositeValidationException extends BaseException {
   public ArrayList errors;

   // Stack traces are captured only on demand through captureStackTrace().
   @Override
   public final Throwable fillInStackTrace() {
      synchronized(this){}

      return this;
   }

   @Override
   public final String getMessage() {
      String message = this.baseMessage();
      ArrayList errors = this.errors;
      // A null error list returns the base message unchanged, with no period added.
      if (errors == null) {
         return message;
      } else {
         StringBuilder builder = new StringBuilder(message);
         Iterator iterator = errors.iterator();

         while(iterator.hasNext()) {
            ValidationError error = (ValidationError)iterator.next();
            builder.append(error.toString());
            if (iterator.hasNext()) {
               builder.append(", ");
            }
         }

         // With errors [a, b] the message becomes base + "a, b."; an empty list yields base + ".".
         builder.append('.');
         return builder.toString();
      }
   }

   public final void captureStackTrace() {
      super.fillInStackTrace();
   }

   protected CompositeValidationException() {
      super((String)null, (Throwable)null);
   }
}
