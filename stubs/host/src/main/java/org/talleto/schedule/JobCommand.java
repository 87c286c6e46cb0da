// Stand-in for the server core: marks a background job class with its name, description, whether one runs at a
// time, and the users it runs as when scheduled and when started by hand.
package org.talleto.schedule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobCommand {
    String jobName() default "";

    boolean singleton() default false;

    TaskUser schedulerUser() default TaskUser.SYSTEM;

    TaskUser manualUser() default TaskUser.CURRENT;

    String description() default "";

    /**
     * In a cluster, whether only the primary node runs the job.
     */
    boolean runOnlyOnPrimary() default true;

    /**
     * The attributes that tell two tasks of the job apart (one of them may run at a time).
     */
    String[] keyAttributes() default {};

    /**
     * The jobs this job stops, or cannot run beside, when it starts.
     */
    StopCommand[] commandsToStop() default {};
}
