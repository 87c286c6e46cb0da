package org.jalrenor.repomd.util;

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
}
