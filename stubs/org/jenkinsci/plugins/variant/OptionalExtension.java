// Stand-in for the variant plug-in's annotation: an extension created like @Extension (the plug-ins it names are in the build).
package org.jenkinsci.plugins.variant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.java.sezpoz.Indexable;

@Indexable
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionalExtension {
    String[] requirePlugins() default {};
}
