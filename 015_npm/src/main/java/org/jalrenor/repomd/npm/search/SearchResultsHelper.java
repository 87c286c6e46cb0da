/*
 * Converts npm search results between a newer shape, a top-level "objects" array of {"package":
 * ...} entries read as NewSearch, and older shapes read as OldSearch, which are either a plain
 * array or an object keyed by package name. Reader methods parse a Reader through a JsonContext
 * into lazy streams, and closing such a stream closes the reader. Writer methods turn these
 * streams back into StreamingOutput bodies that consume and close them during write. NewSearch and
 * OldSearch convert into each other, and both route maintainers through the KVs helpers, which
 * accept arrays, objects or "name <email>" strings. A failure on a single entry goes to a
 * caller-supplied Consumer and that entry is dropped.
 */
package org.jalrenor.repomd.npm.search;

import com.github.zafarkhaja.semver.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.repomd.npm.helpers.JsonParserStream.JsonContext;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchResultsHelper {
    private static final Logger log = LoggerFactory.getLogger(SearchResultsHelper.class);

    /**
     * Convenience overload that creates a fresh JsonContext, which then serves both for parsing
     * and for mapping each element to a value.
     */
    public static Stream<NewSearch> getNewSearchStream(Reader json, Consumer<Exception> onFinish) throws IOException {
        JsonContext context = new JsonContext();
        return getNewSearchStream(context, json, onFinish);
    }

    /**
     * Only the "package" member of each element under "objects" is mapped, and elements without it
     * are skipped. A mapping IOException is passed to onFinish and that element is dropped, so the
     * stream carries on past bad entries. Closing the returned stream quietly closes json, so
     * callers need to close it, as the writers here do, to release the reader.
     */
    public static Stream<NewSearch> getNewSearchStream(JsonContext context, Reader json, Consumer<Exception> onFinish) throws IOException {
        final TypeReference<NewSearch> valueTypeRef = new TypeReference<NewSearch>() {
        };
        return context.parse(json)
                .getArray("objects", onFinish)
                .onClose(() -> IOUtils.closeQuietly(json))
                .map(it -> it.get("package"))
                .filter(Objects::nonNull)
                .map(it -> {
                    try {
                        return context.toValue(it, valueTypeRef);
                    } catch (IOException e) {
                        onFinish.accept(e);
                        return null;
                    }
                })
                .filter(Objects::nonNull);
    }

    public static Stream<OldSearch> getAllJsonOldSearchStream(Reader json, Consumer<Exception> onFinish) throws IOException {
        JsonContext context = new JsonContext();
        return getAllJsonOldSearchStream(context, json, onFinish);
    }

    /**
     * Reads the object-keyed old format, where each top-level field is a package name mapped to
     * its OldSearch. Fields whose key starts with an underscore, such as the "_updated" field that
     * writerForAllJsonOldStream emits, are skipped rather than mapped.
     */
    public static Stream<OldSearch> getAllJsonOldSearchStream(JsonContext context, Reader json, Consumer<Exception> onFinish) throws IOException {

        final TypeReference<OldSearch> valueTypeRef = new TypeReference<OldSearch>() {
        };
        return context.parse(json)
                .getFields(onFinish)
                .onClose(() -> IOUtils.closeQuietly(json))
                .filter(it -> !it.getKey().startsWith("_"))
                .filter(Objects::nonNull)
                .map(Map.Entry::getValue)
                .filter(Objects::nonNull)
                .map(it -> {
                    try {
                        return context.toValue(it, valueTypeRef);
                    } catch (IOException e) {
                        onFinish.accept(e);
                        return null;
                    }
                })
                .filter(Objects::nonNull);
    }


    public static Stream<OldSearch> getOldSearchStream(Reader json, Consumer<Exception> onFinish) throws IOException {
        JsonContext context = new JsonContext();
        return getOldSearchStream(context, json, onFinish);
    }

    /**
     * Reads the array-form old format: each element of the top-level array is mapped to OldSearch,
     * and mapping failures are reported to onFinish and dropped, as in the other readers.
     */
    public static Stream<OldSearch> getOldSearchStream(JsonContext context, Reader json, Consumer<Exception> onFinish) throws IOException {
        final TypeReference<OldSearch> valueTypeRef = new TypeReference<OldSearch>() {
        };
        return context.parse(json)
                .getArray(onFinish)
                .onClose(() -> IOUtils.closeQuietly(json))
                .filter(Objects::nonNull)
                .map(it -> {
                    try {
                        return context.toValue(it, valueTypeRef);
                    } catch (IOException e) {
                        onFinish.accept(e);
                        return null;
                    }
                })
                .filter(Objects::nonNull);
    }

    /**
     * Writes {"objects":[{"package":...},...]}, the same layout that getNewSearchStream reads. The
     * stream is consumed only when the JAX-RS runtime calls write, so it must not be consumed or
     * closed before then.
     */
    public static StreamingOutput writerForNewStream(JsonContext jsonContext, Stream<NewSearch> newSearchStream, Consumer<Exception> onFinish) {
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    JsonGenerator generator = jsonContext.factory.createJsonGenerator(output);
                    generator.writeStartObject();
                    generator.writeArrayFieldStart("objects");
                    newSearchStream
                            .forEach(it -> {
                                try {
                                    generator.writeStartObject();
                                    generator.writeObjectField("package", it);
                                    generator.writeEndObject();
                                } catch (IOException e) {
                                    // A failed element is reported here, and writing goes on with
                                    // the next element.
                                    onFinish.accept(e);
                                }
                            });
                    generator.writeEndArray();
                    generator.writeEndObject();
                    generator.flush();
                    // A null argument signals completion. It is reached even after per-element
                    // failures, which were already reported one by one, so the consumer must
                    // accept null.
                    onFinish.accept(null);
                } finally {
                    // Closing in finally releases the source, which for parsed streams is the
                    // underlying Reader, even when writing throws.
                    newSearchStream.close();
                }
            }
        };
    }

    /**
     * Writes the array-form old format that getOldSearchStream reads, one serialized OldSearch per
     * element. Unlike writerForNewStream, it never calls the consumer with null on success.
     */
    public static StreamingOutput writerForOldStream(JsonContext jsonContext, Stream<OldSearch> oldSearchStream, Consumer<Exception> onFail) {
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    JsonGenerator generator = jsonContext.factory.createJsonGenerator(output);
                    generator.writeStartArray();
                    oldSearchStream.forEach(it -> {
                        try {
                            generator.writeObject(it);
                        } catch (IOException e) {
                            onFail.accept(e);
                        }
                    });
                    generator.writeEndArray();
                    generator.flush();
                } finally {
                    oldSearchStream.close();
                }
            }
        };
    }

    /**
     * Writes the object-keyed old format that getAllJsonOldSearchStream reads: a leading
     * "_updated" number field, then one field per result, named by its name. Two results with the
     * same name produce duplicate keys in the output object.
     */
    public static StreamingOutput writerForAllJsonOldStream(JsonContext jsonContext, Stream<OldSearch> oldSearchStream, Consumer<Exception> onFail) {
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    JsonGenerator generator = jsonContext.factory.createJsonGenerator(output);
                    generator.writeStartObject();
                    generator.writeNumberField("_updated", 99999);
                    oldSearchStream.forEach(it -> {
                        try {
                            generator.writeObjectField(it.name, it);
                        } catch (IOException e) {
                            onFail.accept(e);
                        }
                    });
                    generator.writeEndObject();
                    generator.flush();
                } finally {
                    oldSearchStream.close();
                }
            }
        };
    }

    /**
     * Orders version strings by their parsed semantic version rather than as text, so "1.10.0"
     * sorts above "1.9.0". Version.valueOf rejects strings that are not valid semantic versions by
     * throwing.
     */
    static final Comparator<String> semVerComparator = (String a, String b) -> Version.BUILD_AWARE_ORDER.compare(Version.valueOf(a), Version.valueOf(b));

    /**
     * Eagerly collects the whole input, then returns one entry per package name: the first entry
     * carrying that name's highest version. Versions are grouped per name in a set, and the
     * maximum is picked with semVerComparator.
     */
    public static Stream<NewSearch> latestVersionsOnce(Stream<NewSearch> stream) {
        List<NewSearch> lst = stream.collect(Collectors.toList());
        HashMap<String, Set<String>> latest = new HashMap<>();
        lst.forEach(it -> {
            latest.putIfAbsent(it.name, new HashSet<>());
            latest.get(it.name).add(it.version);
        });
        HashMap<String, String> top = new HashMap<>();
        latest.entrySet().forEach(it -> {
            String last = it.getValue().stream().max(semVerComparator).orElse(null);
            if (last != null) {
                top.put(it.getKey(), last);
            }
        });

        // emit each package only once, at its highest version
        return lst.stream()
                .filter(it -> top.get(it.name).equals(it.version))
                .peek(it -> {
                    String s = top.put(it.name, "");
                });
    }

    /**
     * Turns each NpmMetadata into a JSON tree and maps that tree to NewSearch, which also
     * normalizes maintainers. Entries that fail to map come back null and are dropped, and closing
     * the result closes res.
     */
    public static Stream<NewSearch> npmLocalTextSearchAsNewSearchFormat(Stream<NpmMetadata> res) {
        JsonContext jsonContext = new JsonContext();
        Stream<JsonNode> asJsonNodes = res
                .map(jsonContext.mapper::valueToTree);

        return asJsonNodes
                .onClose(res::close)
                .filter(Objects::nonNull)
                .map(it -> NewSearch.fromNpmMetadata(jsonContext, it))
                .filter(Objects::nonNull);
    }

    /**
     * Mutable string map with a fluent with(), used to build maintainer, versions and time objects
     * before they are converted to JSON trees.
     */
    static class KVs extends HashMap<String, String> {

        static KVs of(String k, String v) {
            return new KVs().with(k, v);
        }

        KVs with(String key, String value) {
            put(key, value);
            return this;
        }

        JsonNode jsonNode(ObjectMapper mapper) {
            return mapper.valueToTree(this);
        }
    }

    /**
     * Parses the same way as getMaintainersKVs, but renames the "username" key to "name" for the
     * old format. Each KVs is newly built per maintainer, so mutating it in peek touches no shared
     * state.
     */
    static Stream<KVs> getMaintainersKVsOld(JsonNode maintainers) {
        return getMaintainersKVs(maintainers)
                .peek(it -> {
                    it.with("name", it.get("username"));
                    it.remove("username");
                });
    }


    /**
     * Accepts three shapes: null gives no entries, an array yields one KVs per element through
     * maintainerOf, and a text node is parsed as a "name <email>" list. Any other node type gives
     * no entries, and all results use the "username" key.
     */
    static Stream<KVs> getMaintainersKVs(JsonNode maintainers) {
        if (maintainers == null) {
            return Stream.empty();
        }
        if (maintainers.isArray()) {
            ArrayList<JsonNode> lst = new ArrayList<>();
            // Elements are copied into a list because getElements returns an Iterator, not a
            // stream.
            maintainers.getElements().forEachRemaining(lst::add);
            return lst.stream().map(SearchResultsHelper::maintainerOf);
        }
        if (maintainers.isTextual()) {
            List<KVs> result = parseMaintainersStringToKVsArray(maintainers).collect(Collectors.toList());
            return result.stream();
        }
        return Stream.empty();
    }


    /**
     * A text element is parsed as "name <email>". Only the first parsed pair is kept, with a
     * warning if there were more, and text without that pattern becomes the username as it stands.
     * An object contributes "name", falling back to "username" and then to an empty string, plus
     * "email" when present.
     */
    private static KVs maintainerOf(JsonNode maintainer) {

        if (maintainer.isTextual()) {
            List<KVs> result = parseMaintainersStringToKVsArray(maintainer).collect(Collectors.toList());

            if (result.size() > 1) {
                log.warn("too many maintainers");
            }

            if (!result.isEmpty()) {
                return result.get(0);
            }

            return KVs.of("username", maintainer.getTextValue());
        }

        JsonNode nameObj = maintainer.get("name");
        nameObj = nameObj != null ? nameObj : maintainer.get("username");
        String textValue = nameObj != null ? nameObj.getTextValue() : "";
        KVs res = KVs.of("username", textValue);

        if (maintainer.has("email")) {
            res.with("email", maintainer.get("email").getTextValue());
        }
        return res;
    }

    /**
     * Each parsed pair becomes its own KVs with username and email, in HashMap order rather than
     * the order of the input string.
     */
    private static Stream<KVs> parseMaintainersStringToKVsArray(JsonNode maintainers) {
        Map<String, String> parsed = fromMaintainersString(maintainers.getTextValue());
        return parsed
                .entrySet().stream()
                .map(kv -> KVs.of("username", kv.getKey()).with("email", kv.getValue()));
    }

    /**
     * Extracts every "name <email>" pair, separated by commas or spaces, into a map from trimmed
     * name to trimmed email. Example: "n1 <e1>, n2 <e2>" gives {n1=e1, n2=e2}. A repeated name
     * keeps its last email, and text with no angle brackets gives an empty map.
     */
    public static Map<String, String> fromMaintainersString(String st) {
        Matcher m = Pattern.compile("((?<name>[^<]+)<(?<email>[^>]+)>[, ]*)").matcher(st);
        Map<String, String> res = new HashMap<>();
        while (m.find()) {
            String name = m.group("name").trim();
            String email = m.group("email").trim();
            res.put(name, email);
        }
        return res;
    }

    /**
     * Builds the new-format maintainers array of username/email objects from any shape
     * getMaintainersKVs accepts. A null or unsupported node yields an empty array.
     */
    private static JsonNode normalizeMaintainers(ObjectMapper mapper, JsonNode maintainers) {
        return mapper.createArrayNode().addAll(getMaintainersKVs(maintainers)
                .map(it -> it.jsonNode(mapper))
                .collect(Collectors.toList()));
    }

    /**
     * Entry in the old search formats. Unknown JSON properties are ignored when mapping, and
     * keywords stays an empty list when the input omits it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OldSearch implements Serializable {
        String name;
        String description;
        JsonNode maintainers;
        JsonNode versions;
        JsonNode time;
        List<String> keywords = new ArrayList<>();
        JsonNode author;

        public JsonNode getMaintainers() {
            return maintainers;
        }

        /**
         * Takes the first key of versions as the version, which matches NewSearch.toOldSearch
         * storing the version as the only key.
         */
        private String getAsVersion() {
            if (versions == null) {
                return null;
            }
            return versions.getFields().next().getKey();
        }

        /**
         * Reads the "modified" text of time, the field that NewSearch.getTime writes.
         */
        private String getAsDate() {
            if (time == null) {
                return null;
            }
            return time.get("modified").getTextValue();
        }

        public void setMaintainers(JsonNode maintainers) {
            this.maintainers = maintainers;
        }

        /**
         * Inverse of NewSearch.toOldSearch: the single version comes from versions, the date from
         * time.modified, and maintainers are rewritten to the username form. Keywords and author
         * are shared references, not copies.
         */
        public NewSearch toNewSearch(ObjectMapper mapper) {
            NewSearch res = new NewSearch();
            res.name = this.name;
            res.version = this.getAsVersion();
            res.description = this.description;
            res.maintainers = this.getAsNewMaintainers(mapper);
            res.date = this.getAsDate();
            res.keywords = this.keywords;
            res.author = author;

            return res;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }


        private JsonNode getAsNewMaintainers(ObjectMapper mapper) {
            return normalizeMaintainers(mapper, maintainers);
        }

        /**
         * Returns the old-format maintainers list with "name" keys, unlike the plain
         * getMaintainers() getter, which returns the stored node untouched.
         */
        public List<JsonNode> getMaintainers(ObjectMapper mapper) {
            return getMaintainersKVsOld(maintainers)
                    .map(it -> it.jsonNode(mapper))
                    .collect(Collectors.toList());
        }


        public JsonNode getVersions() {
            return versions;
        }

        public void setVersions(JsonNode versions) {
            this.versions = versions;
        }

        public JsonNode getTime() {
            return time;
        }

        public void setTime(JsonNode time) {
            this.time = time;
        }

        public List<String> getKeywords() {
            return keywords;
        }

        public void setKeywords(List<String> keywords) {
            this.keywords = keywords;
        }

        public JsonNode getAuthor() {
            return author;
        }

        public void setAuthor(JsonNode author) {
            this.author = author;
        }

        @Override
        public String toString() {
            return "OldSearch{" +
                    "name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", maintainers=" + maintainers +
                    ", versions=" + versions +
                    ", time=" + time +
                    ", keywords=" + keywords +
                    ", author=" + author +
                    '}';
        }
    }

    /**
     * Entry in the newer search format. Maintainers are kept as a JSON node so that any input
     * shape deserializes, and fromNpmMetadata normalizes them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NewSearch implements Serializable {
        String name;
        String description;
        private JsonNode maintainers;
        String version;
        String date;
        private List<String> keywords = new ArrayList<>();
        JsonNode author;

        /**
         * Maps a metadata tree to NewSearch and rewrites its maintainers into the username array
         * form. A mapping IOException is logged and null returned, which callers filter out.
         */
        public static NewSearch fromNpmMetadata(JsonContext jsonContext, JsonNode it) {
            try {
                NewSearch result = jsonContext.toValue(it, new TypeReference<NewSearch>() {
                });
                result.setMaintainers(normalizeMaintainers(jsonContext.mapper, result.getMaintainers()));
                return result;
            } catch (IOException e) {
                log.warn("Failed parsing search results", e);
                return null;
            }
        }

        /**
         * The old format expects a versions object keyed by version, so the single version becomes
         * {version: "latest"}.
         */
        private JsonNode getAsVersions(ObjectMapper mapper) {
            if (version == null) {
                return null;
            }
            return KVs.of(version, "latest").jsonNode(mapper);
        }

        private JsonNode getTime(ObjectMapper mapper) {
            if (date == null) {
                return null;
            }
            return KVs.of("modified", date).jsonNode(mapper);
        }


        private JsonNode getAsOldMaintainers(ObjectMapper mapper) {
            return mapper.createArrayNode().addAll(getMaintainersKVsOld(maintainers)
                    .map(it -> it.jsonNode(mapper))
                    .collect(Collectors.toList()));
        }

        /**
         * Converts to the old format. A null version or date leaves versions or time null, and
         * keywords share the same list instance.
         */
        public OldSearch toOldSearch(ObjectMapper mapper) {
            OldSearch res = new OldSearch();
            res.name = this.name;
            res.versions = this.getAsVersions(mapper);
            res.description = this.description;
            res.maintainers = this.getAsOldMaintainers(mapper);
            res.time = this.getTime(mapper);
            res.keywords = this.getKeywords();
            res.author = this.author;

            return res;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public JsonNode getMaintainers() {
            return maintainers;
        }

        public void setMaintainers(JsonNode maintainers) {
            this.maintainers = maintainers;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public List<String> getKeywords() {
            return keywords;
        }

        public void setKeywords(List<String> keywords) {
            this.keywords = keywords;
        }

        public JsonNode getAuthor() {
            return author;
        }

        public void setAuthor(JsonNode author) {
            this.author = author;
        }

        @Override
        public String toString() {
            return "NewSearch{" +
                    "name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", maintainers=" + maintainers +
                    ", version='" + version + '\'' +
                    ", date='" + date + '\'' +
                    ", keywords=" + keywords +
                    ", author=" + author +
                    '}';
        }

    }
}
