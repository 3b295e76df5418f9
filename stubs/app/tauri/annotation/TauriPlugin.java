// Stand-in for the Tauri runtime's @TauriPlugin: marks a plugin class and names the permissions it may ask for.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {
    Permission[] permissions() default {};
}
