package org.jalrenor.repomd.util;

import java.util.Collection;
import java.util.Map;

/**
 * Collection helpers.
 */
public abstract class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Puts the value, as text, under the key when the value is not null.
     */
    public static void addNotNullPropertyToMap(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    /**
     * Puts the value under the key when it is neither null nor blank.
     */
    public static void addNotNullAndBlankPropertyToMap(Map<String, String> map, String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            map.put(key, value);
        }
    }

    public static boolean isNotNullOrEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
