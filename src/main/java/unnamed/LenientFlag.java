/*
 * Runtime-visible annotation for leniency; applied without a value, it means TRUE.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LenientFlag {
    OptionalFlag value() default OptionalFlag.TRUE;
}
