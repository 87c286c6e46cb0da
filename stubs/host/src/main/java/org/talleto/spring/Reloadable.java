// Stand-in for the server core: marks a service that the core initialises after the services it names.
package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Reloadable {

    Class<?> beanClass();

    Class<?>[] initAfter() default {};

    /**
     * The parts of the central configuration whose changes reload the service.
     */
    org.talleto.config.CentralConfigKey[] listenOn() default {};
}
