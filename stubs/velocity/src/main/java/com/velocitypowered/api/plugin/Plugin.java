// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes the plug-in; velocity-plugin.json in the jar says the same for the proxy. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();
    String name() default "";
    String version() default "";
    String description() default "";
    String url() default "";
    String[] authors() default {};
}
