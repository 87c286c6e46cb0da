// Stand-in for the server core: marks a service method that the core runs on its task executor, with its work queue;
// run as the core's other @Async (org.talleto.api.repo.Async), see WorkQueueAsyncBeanPostProcessor.
package org.talleto.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@org.talleto.api.repo.Async
public @interface Async {

    boolean authenticateAsSystem() default false;

    /**
     * Runs after the caller's storage transaction committed.
     */
    boolean delayUntilAfterCommit() default false;

    /**
     * The work queue of the work item given as the argument (identical items are run once).
     */
    WorkQueueConfig workQueue() default @WorkQueueConfig;
}
