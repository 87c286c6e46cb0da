// Stand-in for the server core: names a job that another job stops (or cannot run beside) when it starts.
package org.talleto.schedule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StopCommand {

    Class<?> command();

    StopStrategy strategy();
}
