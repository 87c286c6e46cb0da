// Stand-in for the maker's distribution-service client: the JSON mapper its models are read and written with.
package com.jalrenor.bintray.client.api;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class ObjectMapperHelper {

    public static ObjectMapper get() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
