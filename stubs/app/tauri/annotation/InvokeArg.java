// Stand-in for the Tauri Android library's annotation of the same name (not served by the
// registries here). It marks a class whose fields Tauri fills from a command's arguments.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InvokeArg {}
