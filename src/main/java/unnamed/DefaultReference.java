/*
 * Runtime-retained annotation holding one string, "defaultReference" when not given.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultReference {

    String value() default "defaultReference";
}
