/*
 * Runtime-retained annotation listing classes, an empty array when none are given.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TypeList {

    Class<?>[] value() default {};
}
