/*
 * Runtime-visible annotation that describes how a date value is formatted: pattern, shape, locale,
 * time zone, leniency, and features to enable or disable.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DateFormatSpec {
    String pattern() default "";

    ValueShape shape() default ValueShape.ANY;

    String locale() default "##default";

    String timezone() default "##default";

    OptionalFlag lenient() default OptionalFlag.DEFAULT;

    FormatFeature[] with() default {};

    FormatFeature[] without() default {};
}
