// Stand-in for the maker's binary-store library: names a binary provider class by the type the binary-store configuration gives it.
package org.jalrenor.storage.binstore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BinaryProviderClassInfo {

    String nativeName();
}
