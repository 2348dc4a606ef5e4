package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime for reflection. mode defaults to mq.DEFAULT.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface nq {
   mq mode() default mq.DEFAULT;
}
