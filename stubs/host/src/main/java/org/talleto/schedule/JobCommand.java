// Stand-in for the server core: describes a scheduled job (its description, whether one runs at a time, its users).
package org.talleto.schedule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobCommand {

    String description() default "";

    boolean singleton() default false;

    TaskUser schedulerUser() default TaskUser.SYSTEM;

    TaskUser manualUser() default TaskUser.CURRENT;
}
