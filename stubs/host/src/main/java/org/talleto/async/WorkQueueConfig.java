// Stand-in for the server core: the work queue an @Async method runs its work items on.
package org.talleto.async;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WorkQueueConfig {

    /**
     * The queue's name (empty: no work queue).
     */
    String name() default "";

    /**
     * The caller waits until the work is done.
     */
    boolean blockUntilFinished() default false;
}
