// Stand-in for the server core: marks a background job class with its name, whether one runs at a time, and the user
// it runs as when started by hand.
package org.talleto.schedule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobCommand {
    String jobName();

    boolean singleton() default false;

    TaskUser manualUser() default TaskUser.CURRENT;

    String description() default "";
}
