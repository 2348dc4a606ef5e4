package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime for reflection. mode defaults to JsonCreatorMode.DEFAULT.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonCreator {
   JsonCreatorMode mode() default JsonCreatorMode.DEFAULT;
}
