/*
 * Thin wrappers around one shared JsonUtils instance for serializing models, parsing text into a
 * tree or a typed model, and adding a numeric field to a JSON object. Each method turns the
 * library's JsonParsingException into an IOException, logging only the message at error level and
 * the full stack trace at debug level, so callers handle one checked exception type.
 */
package org.jalrenor.xray.client.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.common.JsonParsingException;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class providing helper methods for working with JSON documents.
 */
public final class XrayJsonUtil {
    private static final Logger log = LoggerFactory.getLogger(XrayJsonUtil.class);
    /**
     * Obtained once at class load and reused by every method here.
     */
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    public static String jsonToString(Object model) throws IOException {
        try {
            return jsonUtils.valueToString(model);
        } catch (JsonParsingException e) {
            log.error("Error json to string: {}", e.getMessage());
            log.debug("Error json to string", e);
            throw new IOException(e);
        }
    }

    public static JsonNode stringToJson(String jsonString) throws IOException {
        try {
            return jsonUtils.readTree(jsonString);
        } catch (JsonParsingException e) {
            log.error("Error json to string: {} {}", e.getClass().getCanonicalName(), e.getMessage());
            log.debug("Error json to string", e);
            throw new IOException(e);
        }
    }

    public static <T> T mapDataToModel(InputStream data, Class<T> valueType) throws IOException {
        try {
            return jsonUtils.readValue(data, valueType);
        } catch (JsonParsingException e) {
            log.error("Error parsing JSON to model: {}", e.getMessage());
            log.debug("Error parsing JSON to model", e);
            throw new IOException(e);
        }
    }

    public static String appendLongAttribute(String jsonString, String key, Long value) throws IOException {

        try {
            // The root must be a JSON object; an array or scalar root fails this cast with a
            // ClassCastException, which is not caught here.
            ObjectNode jsonNode = (ObjectNode) jsonUtils.readTree(jsonString);
            // Adds the field or replaces an existing one with the same key, e.g. {"a":1} with key
            // b and value 5 becomes {"a":1,"b":5}.
            jsonNode.put(key, value);
            return jsonUtils.writeValueAsString(jsonNode);
        } catch (JsonParsingException e) {
            log.error("Error parsing JSON to model: {}", e.getMessage());
            log.debug("Error parsing JSON to model", e);
            throw new IOException(e);
        }
    }

    private XrayJsonUtil() {
        // utility class - forbidden constructor
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
