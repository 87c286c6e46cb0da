// Stand-in for the server core: names a job that must not run beside the annotated one, and what is done about it.
package org.talleto.schedule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StopCommand {

    Class<?> command();

    StopStrategy strategy();
}
