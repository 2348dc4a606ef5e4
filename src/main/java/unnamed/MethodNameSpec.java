package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Jackson's JsonPOJOBuilder: names a builder's build method and the prefix of its setters.
 * Kept at runtime for reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodNameSpec {
    String buildMethodName() default "build";

    String withPrefix() default "with";
}
