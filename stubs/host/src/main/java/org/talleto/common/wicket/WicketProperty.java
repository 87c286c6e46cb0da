// Stand-in for the server core's web UI: marks a field that a Wicket PropertyModel binds by its name.
package org.talleto.common.wicket;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface WicketProperty {
}
