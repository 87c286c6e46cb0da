// Stand-in for the server core: marks a service method that the core runs on its task executor.
package org.talleto.api.repo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface Async {

    /**
     * Runs as the system user rather than as the caller.
     */
    boolean authenticateAsSystem() default false;

    /**
     * Runs through the work queue of the work item given as the argument (identical items are run once).
     */
    boolean workQueue() default false;

    /**
     * Runs only after the caller's storage transaction committed (in the stand-in: after the deploy or delete that
     * made the call, else at once).
     */
    boolean delayUntilAfterCommit() default false;

    /**
     * The caller waits until the work is done (the stand-in runs it on the caller's thread).
     */
    boolean blockUntilFinished() default false;

    /**
     * Runs in a storage transaction of its own (the stand-in has no transactions).
     */
    boolean transactional() default false;
}
