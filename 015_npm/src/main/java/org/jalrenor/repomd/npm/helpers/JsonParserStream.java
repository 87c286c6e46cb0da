/*
 * Streams the contents of a large JSON document lazily with the Jackson 1 parser instead of
 * binding it whole. parse hands the Reader to a JsonContext, and the Deserializer named on the
 * class binds the result by wrapping the live parser without reading any tokens. getArray and
 * getFields return streams that pull one element or field per step from that shared parser, so one
 * stream must be drained or closed before another is requested. Each stream reports its outcome
 * through onFinish: null for a normal end or close, the exception otherwise.
 */
package org.jalrenor.repomd.npm.helpers;

import java.io.IOException;
import java.io.Reader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.common.StreamSupportUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson calls Deserializer whenever this type is requested, and the private constructor means
 * only the subclass nested here creates instances.
 */
@JsonDeserialize(using = JsonParserStream.Deserializer.class)
public abstract class JsonParserStream {
    private static final Logger log = LoggerFactory.getLogger(JsonParserStream.class);

    /**
     * The one parser shared by every stream this object returns. Its position is the only progress
     * state, so each step must leave it on the token the next step expects.
     */
    private final JsonParser jp;
    /**
     * Fields passed over before or after the named array, in document order, with Java scalars or
     * trees as values. They are used only in log output.
     */
    ArrayList<AbstractMap.SimpleEntry<String, Object>> fields = new ArrayList<>();

    private JsonParserStream(JsonParser jp) {
        this.jp = jp;
    }

    /**
     * Builds a fresh JsonContext and returns only the wrapper, so Helper's typed mapping is not
     * reachable from this entry point.
     */
    public static JsonParserStream parse(Reader reader) throws IOException {
        return Helper.parse(reader).obj;
    }
    public abstract Stream<JsonNode> getArray(String name, Consumer<Exception> onFinish) throws IOException;
    public abstract Stream<JsonNode> getArray(Consumer<Exception> onFinish) throws IOException;
    public abstract Stream<Map.Entry<String, JsonNode>> getFields(Consumer<Exception> onFinish) throws IOException;

    Stream<JsonNode> parseArray(String name, Consumer<Exception> onFinish) throws IOException {
        // Records name-value pairs while the parser sits on a field name, and stops without
        // consuming anything when it reaches the target name. The same loop runs before the array
        // and again after it.
        Consumer<JsonParserStream> consumeFields = (x) -> {

            while (jp.hasCurrentToken() && jp.getCurrentToken().equals(JsonToken.FIELD_NAME)) {
                try {
                    String currentName = jp.getCurrentName();

                    // Stopping here leaves the parser on the target's field name, which readObject
                    // checks next.
                    if (currentName.equals(name)) {
                        break;
                    }

                    jp.nextToken(); // move to value

                    Object val = null;
                    // A token matched by none of the branches below, such as an embedded object,
                    // is recorded with a null value.
                    if (jp.getCurrentToken().equals(JsonToken.VALUE_STRING)) {
                        val = jp.getText();
                    } else if (jp.getCurrentToken().equals(JsonToken.VALUE_NUMBER_INT)) {
                        val = jp.getNumberValue();
                    } else if (jp.getCurrentToken().equals(JsonToken.VALUE_NUMBER_FLOAT)) {
                        val = jp.getFloatValue();
                    } else if (jp.getCurrentToken().equals(JsonToken.START_OBJECT)
                            || jp.getCurrentToken().equals(JsonToken.START_ARRAY)) {
                        // An object or array value is read whole, leaving the parser on its
                        // closing brace or bracket.
                        val = jp.readValueAsTree();
                    } else if (jp.getCurrentToken().equals(JsonToken.VALUE_NULL)) {
                        val = null;
                    } else if (jp.getCurrentToken().equals(JsonToken.VALUE_TRUE)) {
                        val = true;
                    } else if (jp.getCurrentToken().equals(JsonToken.VALUE_FALSE)) {
                        val = false;
                    }

                    fields.add(new AbstractMap.SimpleEntry(
                            currentName,
                            val
                    ));
                    // Advancing past the value keeps the loop invariant that each pass starts on a
                    // field name or on a closing token.
                    jp.nextToken(); // move to next field ( name or array end )
                }  catch (IOException e) {
                    // A read error goes to onFinish and ends the scan, and the caller continues
                    // from whatever token the parser holds.
                    onFinish.accept(e);
                    return;
                }
            }
        };

        // Runs after the array's closing bracket has been passed and reads any later fields into
        // fields.
        Consumer<JsonParserStream> arrayEnded = (x) -> {
            consumeFields.accept(null);
            // Here onFinish gets null when the object closes, and it gets null again if the
            // returned stream is closed, so a caller may see null twice.
            if (jp.getCurrentToken().equals(JsonToken.END_OBJECT)) {
                onFinish.accept(null);
                return;
            }
            log.trace("Done");
        };

        // Positions the parser on the named array: it skips earlier fields, requires a field name,
        // then requires that field's value to open an array. Any other shape is reported through
        // escalateParseFailed and yields null.
        Function<JsonParserStream, Stream<JsonNode>> readObject = (x) -> {
            try {
                jp.nextToken(); // { or begin
                consumeFields.accept(null);
                // Reached when the object ends without the target field. For example, asking
                // {"a":1} for "b" records a=1, then stops on the closing brace.
                if (!jp.getCurrentToken().equals(JsonToken.FIELD_NAME)) {
                    RuntimeException failedEx = new RuntimeException("Wrong Format");
                    escalateParseFailed(onFinish, failedEx);
                    return null;
                }

                jp.nextToken();// [ or begin
                // For {"a":1,"b":[...]} asked for "b", the parser is now on the bracket, and
                // element reading begins at the next token.
                if (jp.getCurrentToken().equals(JsonToken.START_ARRAY)) {
                    return parseArray( arrayEnded, onFinish);
                }

                String msg = "parse array required";
                escalateParseFailed(onFinish, new RuntimeException(msg));
            } catch (IOException e) {
                escalateParseFailed(onFinish, e);
            }
            return null;
        };

        Stream<JsonNode> result = readObject.apply(null);
        // Failures have already gone to onFinish, so callers get an empty stream rather than null.
        return result==null ? Stream.empty(): result;
    }
    /**
     * onFinish is told first. The failure is then logged with the fields read so far at debug
     * level, or with only its message at info.
     */
    public void escalateParseFailed(Consumer<Exception> onFinish, Exception failedEx) {
        onFinish.accept(failedEx);
        if (log.isDebugEnabled()) {
            String fieldString = fields.toString();
            log.debug("Failed parse. {}. read: {}", failedEx.getMessage(), fieldString, failedEx);
        } else {
            log.info("Failed parse.{}", failedEx.getMessage());
        }
    }

    /**
     * Top-level array form, so nothing is read after the closing bracket.
     */
    Stream<JsonNode> parseArray(Consumer<Exception> onFinish) throws IOException {
        return parseArray(x -> {}, onFinish);
    }
    /**
     * Each step advances one token. A closing bracket ends the stream after running afterResults,
     * and any other token is read whole as one element tree. Because that read leaves the parser
     * on the element's last token, the next advance lands on the next element or on the closing
     * bracket.
     */
    private Stream<JsonNode> parseArray(Consumer<JsonParserStream> afterResults, Consumer<Exception> onFinish) throws IOException {
        Function<Integer, JsonNode> generate = (it) -> {
            try {

                jp.nextToken(); // exp: { , ]
                if ( jp.getCurrentToken().equals(JsonToken.END_ARRAY)){
                    jp.nextToken(); //move over end
                    afterResults.accept(null);
                    return null;
                }
                return jp.readValueAsTree();

            } catch (IOException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed parseFields, fields read: {}", fields.toString(), ex);
                }
                // A failed element read reports the exception and ends the elements, the same way
                // a null return does at the array's end.
                onFinish.accept(ex);
                return null;
            }
        };
        // generate returns null both at the array end and on an error. Closing the stream also
        // sends null to onFinish, after any exception that was already sent.
        return StreamSupportUtils
                .generateTillNull(generate)
                .onClose(() -> onFinish.accept(null));
    }
    /**
     * Unlike parseArray, each step starts on the current token and advances only after reading,
     * because the opening advance already placed the parser on the first field name.
     */
    Stream<Map.Entry<String, JsonNode>> parseFields(Consumer<Exception> onFinish) throws IOException {
        Function<JsonParserStream, Stream<Map.Entry<String, JsonNode>>> readResults = (x) -> {
            try {
                jp.nextToken();// {
                // Any token other than a field name after the opening advance is reported to
                // onFinish as a RuntimeException and yields an empty stream.
                if (jp.getCurrentToken().equals(JsonToken.FIELD_NAME)) {

                    Function<Integer, Map.Entry<String, JsonNode>> generate = (it) -> {
                        try {
                            // At the end of the object, the step passes the brace, reports
                            // success, and returns null to end the stream.
                            if ( jp.getCurrentToken().equals(JsonToken.END_OBJECT)){
                                jp.nextToken(); //move over end
                                onFinish.accept(null);
                                return null;
                            }

                            String currentName = jp.getCurrentName();
                            jp.nextToken();// value

                            AbstractMap.SimpleEntry<String, JsonNode> res = new AbstractMap.SimpleEntry<>(
                                    currentName,
                                    jp.readValueAsTree()
                            );
                            // Leaves the parser on the next field name or the closing brace, which
                            // the next step inspects without advancing.
                            jp.nextToken();// next , or } (end)
                            return res;
                        } catch (IOException ex) {
                            if (log.isDebugEnabled()) {
                                log.debug("Failed parseFields, fields read: {}", fields.toString(), ex);
                            }
                            onFinish.accept(ex);
                            return null;
                        }
                    };
                    return StreamSupportUtils
                            .generateTillNull(generate)
                            .onClose(() -> onFinish.accept(null));
                }
                String msg = "Failed parseFields, not a field name";
                if (log.isDebugEnabled()) {
                    log.debug(msg + ", fields read: {}", fields.toString());
                }
                onFinish.accept(new RuntimeException(msg));
                return null;


            } catch (IOException e) {
                String msg = "Failed parseFields";
                if (log.isDebugEnabled()) {
                    log.debug(msg+ ", fields read: {}", fields.toString());
                }
                onFinish.accept(e);
                return null;
            }
        };

        Stream<Map.Entry<String, JsonNode>> result = readResults.apply(null);
        if (result == null) {
            return Stream.empty();
        }
        return result;
    }

    /**
     * The wrapper it returns reads no tokens, so all reading waits for the stream methods. Each of
     * those streams closes the parser quietly when it is closed.
     */
    static class Deserializer extends JsonDeserializer<JsonParserStream> {
        @Override
        public JsonParserStream deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

            return new JsonParserStream(jp) {
                @Override
                public Stream<JsonNode> getArray(String name, Consumer<Exception> onFinish) throws IOException {
                    return parseArray(name, onFinish).onClose(() -> IOUtils.closeQuietly(jp));
                }

                @Override
                public Stream<JsonNode> getArray(Consumer<Exception> onFinish) throws IOException {
                    return parseArray(onFinish).onClose(() -> IOUtils.closeQuietly(jp));
                }

                @Override
                public Stream<Map.Entry<String, JsonNode>> getFields(Consumer<Exception> onFinish) throws IOException {
                    return parseFields(onFinish).onClose(() -> IOUtils.closeQuietly(jp));
                }
            };
        }
    }


    public static class JsonContext {
        public final ObjectMapper mapper = new ObjectMapper();
        /**
         * The factory takes the mapper as its codec, which is what lets its parsers bind values
         * and read trees.
         */
        public final JsonFactory factory = new JsonFactory(mapper);

        public JsonParserStream parse(Reader reader) throws IOException {

            return factory.createJsonParser(reader).readValueAs(JsonParserStream.class);
        }

        public <T> T toValue(JsonNode node, TypeReference<T> valueTypeRef) throws IOException {
            // Only the raw class of the type reference is used. For TypeReference<List<X>>, the
            // mapper targets List, and its elements are not bound as X.
            Class<T> cls = getClassFromTypeRef(valueTypeRef);
            return mapper.treeToValue(node, cls);
        }

        public <T> JsonNode toJsonNode(T value) {
            return mapper.valueToTree(value);
        }

        private <T> Class<T> getClassFromTypeRef(TypeReference<T> valueTypeRef) {

            JavaType type = mapper.getTypeFactory().constructType(valueTypeRef);
            return (Class<T>) type.getRawClass();
        }
    }

    /**
     * Pairs a parsed stream with the context that built it, so nodes are converted by the same
     * mapper.
     */
    public static class Helper {

        final JsonParserStream obj;
        final JsonContext  context;

        Helper(JsonContext context, JsonParserStream obj) {
            this.context = context;
            this.obj = obj;
        }

        static Helper parse(Reader reader) throws IOException {
            JsonContext context = new JsonContext();
            return parse(context, reader);
        }

        private static Helper parse(JsonContext context, Reader reader) throws IOException {
            return new Helper(context, context.parse(reader));
        }

        /**
         * Typed view of the named array. Nodes are converted as in mapTo, and closing the result
         * also closes the node stream and, through it, the parser.
         */
        public <T> Stream<T> getArray(String name, TypeReference<T> valueTypeRef, Consumer<Exception> onFinish) throws IOException {
            Stream<JsonNode> jsonNodeStream = obj.getArray(name, onFinish);
            return mapTo(jsonNodeStream, valueTypeRef, onFinish).onClose(jsonNodeStream::close);
        }

        public <T> Stream<T> getArray(TypeReference<T> valueTypeRef, Consumer<Exception> onFinish) throws IOException {
            Stream<JsonNode> jsonNodeStream = obj.getArray(onFinish);
            return mapTo(jsonNodeStream, valueTypeRef, onFinish).onClose(jsonNodeStream::close);
        }
        /**
         * A conversion failure goes to onFinish and its element is dropped by the null filter,
         * while later elements still flow. For example, three nodes with the second one
         * unconvertible yield two values.
         */
        private <T> Stream<T> mapTo(Stream<JsonNode> jsonNodeStream, TypeReference<T> valueTypeRef, Consumer<Exception> onFinish) {
            Class<T> cls = context.getClassFromTypeRef(valueTypeRef);

            return jsonNodeStream.map(it -> {
                try {
                    return context.mapper.treeToValue(it, cls);
                } catch (IOException e) {
                    onFinish.accept(e);
                    return null;
                }
            }).filter(Objects::nonNull);
        }
    }
}
