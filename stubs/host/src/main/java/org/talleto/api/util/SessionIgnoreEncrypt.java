// Stand-in for the server core: marks a session attribute's class whose values are stored unencrypted.
package org.talleto.api.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SessionIgnoreEncrypt {
}
