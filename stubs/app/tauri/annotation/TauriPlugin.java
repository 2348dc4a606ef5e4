// Stand-in for the Tauri Android library's annotation of the same name (not served by the
// registries here). It marks the plugin class that the host loads.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {}
