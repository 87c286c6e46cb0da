// Stand-in for the maker's binary-store library: the JSON mapper of the binary store's REST answers.
package org.jalrenor.storage.binstore.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BinStoreJacksonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private BinStoreJacksonUtil() {
    }

    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }
}
