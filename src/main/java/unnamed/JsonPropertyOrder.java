/*
 * Runtime annotation holding an ordered list of property names and an alphabetic flag.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonPropertyOrder {
   String[] value() default {};

   boolean alphabetic() default false;
}
