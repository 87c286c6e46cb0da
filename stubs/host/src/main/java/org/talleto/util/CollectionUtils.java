// Stand-in for the server core: collection helpers.
package org.talleto.util;

import java.util.Collection;

public abstract class CollectionUtils {

    public static boolean notNullOrEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
