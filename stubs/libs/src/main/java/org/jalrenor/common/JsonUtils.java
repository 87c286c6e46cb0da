// Stand-in for the maker's common utils: JSON reading and writing with one shared Jackson mapper (Jackson 2 for types
// annotated for it, Jackson 1 for the others), or an instance over a given (Jackson 2) mapper.
package org.jalrenor.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils(null);

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * The shared mapper for types that carry Jackson 2 annotations (or are Jackson 2 trees).
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper JACKSON2 =
            new com.fasterxml.jackson.databind.ObjectMapper().configure(
                    com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ClassValue<Boolean> JACKSON2_TYPES = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (com.fasterxml.jackson.databind.JsonNode.class.isAssignableFrom(type)) {
                return true;
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                java.util.List<java.lang.reflect.AnnotatedElement> elements = new java.util.ArrayList<>();
                elements.add(c);
                elements.addAll(java.util.Arrays.asList(c.getDeclaredFields()));
                elements.addAll(java.util.Arrays.asList(c.getDeclaredMethods()));
                for (java.lang.reflect.AnnotatedElement element : elements) {
                    for (java.lang.annotation.Annotation annotation : element.getDeclaredAnnotations()) {
                        if (annotation.annotationType().getName().startsWith("com.fasterxml.jackson.")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    };
    private final com.fasterxml.jackson.databind.ObjectMapper customMapper;

    private JsonUtils(com.fasterxml.jackson.databind.ObjectMapper customMapper) {
        this.customMapper = customMapper;
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * An instance that reads and writes with the mapper.
     */
    public static JsonUtils createInstance(com.fasterxml.jackson.databind.ObjectMapper mapper) {
        return new JsonUtils(mapper);
    }

    public <T> T readValue(InputStream in, Class<T> type) throws IOException {
        com.fasterxml.jackson.databind.ObjectMapper jackson2 = jackson2For(type);
        return jackson2 != null ? jackson2.readValue(in, type) : mapper.readValue(in, type);
    }

    /**
     * The Jackson 2 mapper that reads and writes the type: the given one, else the shared one for types annotated
     * for Jackson 2; null for Jackson 1.
     */
    private com.fasterxml.jackson.databind.ObjectMapper jackson2For(Class<?> type) {
        if (customMapper != null) {
            return customMapper;
        }
        return type != null && JACKSON2_TYPES.get(type) ? JACKSON2 : null;
    }

    /**
     * The JSON text as a (Jackson 2) tree.
     *
     * @throws JsonParsingException when the text is no JSON
     */
    public com.fasterxml.jackson.databind.JsonNode readTree(String json) {
        try {
            return (customMapper != null ? customMapper : JACKSON2).readTree(json);
        } catch (IOException e) {
            throw new JsonParsingException("Could not read JSON: " + e.getMessage(), e);
        }
    }

    /**
     * The value (e.g. a Jackson 2 tree) written as JSON text.
     *
     * @throws JsonParsingException when the value can't be written as JSON
     */
    public String writeValueAsString(Object value) {
        try {
            return (customMapper != null ? customMapper : JACKSON2).writeValueAsString(value);
        } catch (IOException e) {
            throw new JsonParsingException("Could not write JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the JSON text as the type that the reference names.
     */
    public <T> T readValueRef(String json, com.fasterxml.jackson.core.type.TypeReference<T> typeReference)
            throws IOException {
        return mapper.readValue(json, mapper.getTypeFactory().constructType(typeReference.getType()));
    }

    public byte[] valueToByteArray(Object value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (IOException e) {
            throw new JsonParsingException("Failed to write JSON", e);
        }
    }

    /**
     * @throws JsonParsingException when the text is no JSON of the type
     */
    public <T> T readValue(String json, Class<T> type) {
        try {
            com.fasterxml.jackson.databind.ObjectMapper jackson2 = jackson2For(type);
            return jackson2 != null ? jackson2.readValue(json, type) : mapper.readValue(json, type);
        } catch (IOException e) {
            throw new JsonParsingException("Could not read JSON as " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    public String valueToString(Object value) {
        return valueToString(value, false);
    }

    /**
     * @throws UncheckedIOException when the value can't be written as JSON
     */
    public String valueToString(Object value, boolean prettyPrint) {
        try {
            com.fasterxml.jackson.databind.ObjectMapper jackson2 = jackson2For(value == null ? null : value.getClass());
            if (jackson2 != null) {
                return prettyPrint ? jackson2.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                        : jackson2.writeValueAsString(value);
            }
            return prettyPrint ? mapper.writer().withDefaultPrettyPrinter().writeValueAsString(value)
                    : mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
