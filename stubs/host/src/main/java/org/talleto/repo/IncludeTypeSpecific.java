// Stand-in for the server core: marks a repository configuration field as written (REST v2) only for the package
// types and repository kinds listed (none listed: all).
package org.talleto.repo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.descriptor.repo.RepoType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface IncludeTypeSpecific {

    RepoType[] packageType() default {};

    RepoDetailsType[] repoType() default {};
}
