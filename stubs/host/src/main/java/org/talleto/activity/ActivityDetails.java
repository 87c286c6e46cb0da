// Stand-in for the server core: names the package type whose activity a service's calls are.
package org.talleto.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.common.repo.PackageType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityDetails {
    PackageType value();
}
