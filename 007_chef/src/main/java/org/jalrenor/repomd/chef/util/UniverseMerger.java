/*
 * Merges Chef universe data from a local universe and one or more remote JSON streams. The data is
 * a JSON object whose field names are cookbook names and whose values map versions to version
 * summaries. merge streams the remote document to the response, parsing one cookbook's version map
 * at a time, merging in local versions and appending cookbooks that exist only locally.
 * mergeRemoteStreams folds several remote streams into a ChefUniverse in memory. Both routes use
 * mergeCookbookSummary, where a local version replaces the remote one with the same key and each
 * summary's location and download URLs are rewritten through the supplied ChefUrlUtils.
 */
package org.jalrenor.repomd.chef.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.repomd.chef.model.ChefUniverse;
import org.jalrenor.repomd.chef.model.ChefUniverse.CookbookVersionSummary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We want to avoid parsing large json in memory, so we parse the output and transform the reponse in a Streaming output
 * while only parsing minimal data in memory
 */
public class UniverseMerger {

    /**
     * Every merged version summary gets its URLs from this object.
     */
    private ChefUrlUtils chefUrlUtils;

    private Logger log = LoggerFactory.getLogger(UniverseMerger.class);

    public UniverseMerger(ChefUrlUtils chefUrlUtils) {
        this.chefUrlUtils = chefUrlUtils;
    }

    /**
     * Merge a local universe with a remote one.
     * The URLs are processed to be compatible with the JFrog API
     *
     * @param localUniverse  A local universe that might contains cookbook that are only local to the JFrog repository
     * @param remoteUniverse A remote universe containing all the cookbooks of the remote chef repository
     * @return a streaming output to be used by JAXRS
     */
    public StreamingOutput merge(@Nonnull ChefUniverse localUniverse, @Nonnull InputStream remoteUniverse) {
        // Nothing is read until JAX-RS writes the output. Cookbooks that exist only in the local
        // universe are written before the remote universe closes.
        return output -> {
            try {
                // This is a copy, so removing names seen in the remote stream leaves localUniverse
                // untouched. Whatever remains at the end is written as local-only.
                TreeMap<String, TreeMap<String, CookbookVersionSummary>> localOnlyCookbooks = new TreeMap<>(localUniverse.getAllCoookbooks());
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = createJsonParser(jsonFactory, remoteUniverse);
                JsonGenerator jsonGenerator = createJsonGenerator(jsonFactory, output);
                for (JsonToken currentToken = jp.nextToken(); currentToken != null; currentToken = jp.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        // An object value is consumed whole by readValueAs below, so field names
                        // inside it never reach this loop.
                        final String cookbookName = jp.getCurrentName();
                        localOnlyCookbooks.remove(cookbookName);
                        jsonGenerator.copyCurrentEvent(jp);
                        // This should be the next value after the field name
                        currentToken = jp.nextToken();
                        if (currentToken == JsonToken.START_OBJECT) {
                            // readValueAs stops at the matching END_OBJECT. The loop's next
                            // nextToken then moves on to the following cookbook.
                            Map<String, CookbookVersionSummary> remoteCookbookSummary = jp.readValueAs(new TypeReference<Map<String, CookbookVersionSummary>>() {
                            });
                            // The lookup uses the original local universe, not the copy, so the
                            // entry is found even though the name was just removed above.
                            Map<String, CookbookVersionSummary> localCookbookSummary = localUniverse.getAllCoookbooks().get(cookbookName);
                            TreeMap<String, CookbookVersionSummary> mergedCookbookSummary = mergeCookbookSummary(cookbookName, (TreeMap) localCookbookSummary, remoteCookbookSummary);
                            jsonGenerator.writeObject(mergedCookbookSummary);
                        } else {
                            // A value that is not an object, such as null or a string, is copied
                            // unchanged, with no local merge and no URL rewrite.
                            jsonGenerator.copyCurrentEvent(jp);
                        }
                    } else {
                        // After the top-level END_OBJECT the parsing context is back at root, so
                        // local-only cookbooks are written just before the closing brace. For
                        // example, remote {a,b} and local {b,c} yield a, then b merged, then c.
                        if (currentToken == JsonToken.END_OBJECT && jp.getParsingContext().inRoot()) {
                            for (Map.Entry<String, TreeMap<String, CookbookVersionSummary>> localOnly : localOnlyCookbooks.entrySet()) {
                                jsonGenerator.writeFieldName(localOnly.getKey());
                                jsonGenerator.writeObject(mergeCookbookSummary(localOnly.getKey(), localOnly.getValue(), null));
                            }
                        }
                        //try to copy current event for all reset cases
                        jsonGenerator.copyCurrentEvent(jp);
                    }
                    // Flushing after every token pushes data to the client as it is produced.
                    jsonGenerator.flush();
                }
            } finally {
                IOUtils.closeQuietly(remoteUniverse);
                IOUtils.closeQuietly(output);
            }
        };
    }

    public ChefUniverse mergeRemoteStreams(ChefUniverse localUniverse, @Nonnull List<InputStream> inputStreams) throws IOException {
        // The given universe is updated in place and returned. A new one is created only when null
        // is passed.
        ChefUniverse mergedUniverse = localUniverse;
        if (mergedUniverse == null) {
            mergedUniverse = new ChefUniverse();
        }
        JsonFactory jsonFactory = new JsonFactory();
        // Streams are processed in order. The accumulated universe is passed as the local side of
        // mergeCookbookSummary, so a version that is already present wins over the same version
        // from a later stream.
        for (InputStream is : inputStreams) {
            try {
                JsonParser jp = createJsonParser(jsonFactory, is);
                for (JsonToken currentToken = jp.nextToken(); currentToken != null; currentToken = jp.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String cookbookName = jp.getCurrentName();
                        // This should be the next value after the field name
                        currentToken = jp.nextToken();
                        // Values that are not objects are skipped here, whereas merge copies them.
                        if (currentToken == JsonToken.START_OBJECT) {
                            Map<String, CookbookVersionSummary> remoteCookbookSummary = jp.readValueAs(new TypeReference<Map<String, CookbookVersionSummary>>() {
                            });
                            Map<String, CookbookVersionSummary> localCookbookSummary = mergedUniverse.getAllCoookbooks().get(cookbookName);
                            TreeMap<String, CookbookVersionSummary> mergedCookbookSummary = mergeCookbookSummary(cookbookName, (TreeMap) localCookbookSummary, remoteCookbookSummary);
                            mergedUniverse.setCookbook(cookbookName, mergedCookbookSummary);
                            log.trace("Merged versions for Cookbook {}: {}", cookbookName, mergedCookbookSummary);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // On any failure every stream in the list is closed, including those not yet read,
                // and then the exception is rethrown.
                for (InputStream stream : inputStreams) {
                    IOUtils.closeQuietly(stream);
                }
                throw e;
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return mergedUniverse;
    }

    private TreeMap<String, CookbookVersionSummary> mergeCookbookSummary(String cookbookName, TreeMap<String, CookbookVersionSummary> localCookbookSummary, Map<String, CookbookVersionSummary> remoteCookbookSummary) {
        // ChefUniverse.VERSION_COMPARATOR orders the keys and also decides which version strings
        // count as the same key.
        TreeMap<String, CookbookVersionSummary> mergedCookbookSummary = new TreeMap<>(ChefUniverse.VERSION_COMPARATOR);
        // Remote entries go in first so that the local putAll below replaces any remote summary
        // for an equal version.
        if (remoteCookbookSummary != null) {
            mergedCookbookSummary.putAll(remoteCookbookSummary);
        }
        if (localCookbookSummary != null) {
            //merge local things
            mergedCookbookSummary.putAll(localCookbookSummary);
        }
        // The summary objects from both sources are changed in place, not copied.
        rewriteUrls(cookbookName, mergedCookbookSummary);
        return mergedCookbookSummary;
    }

    /**
     * For cookbook nginx at version 1.2.0, the download URL becomes getCookbookVersionUrl("nginx",
     * "1.2.0") + "/download", and the stored location path is moved onto the local API by
     * changeChefApiURL.
     */
    private void rewriteUrls(String cookbookName, TreeMap<String, CookbookVersionSummary> mergedCookbookSummary) {
        mergedCookbookSummary.forEach((version, cookbookVersionSummary) -> {
            String locationPath = chefUrlUtils.changeChefApiURL(cookbookVersionSummary.getLocationPath());
            String cookbookVersionUrl = chefUrlUtils.getDownloadCookbookVersionUrl(cookbookName, version);
            cookbookVersionSummary.setDownloadUrl(cookbookVersionUrl);
            cookbookVersionSummary.setLocationPath(locationPath);
        });
    }

    /**
     * Create a json parser whose ObjectMapper ignores unknown properties
     */
    private JsonParser createJsonParser(@Nonnull JsonFactory jsonFactory, @Nonnull InputStream remoteUniverse) throws IOException {
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        // Unknown properties in version summaries are ignored rather than failing readValueAs.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JsonParser jp = jsonFactory.createJsonParser(remoteUniverse);
        jp.setCodec(mapper);
        return jp;
    }

    /**
     * Configure the json generator ObjectMapper
     */
    private JsonGenerator createJsonGenerator(@Nonnull JsonFactory jsonFactory, @Nonnull OutputStream output) throws IOException {
        JsonGenerator jsonGenerator = new JsonFactory().createJsonGenerator(output, JsonEncoding.UTF8);
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        // writeObject serializes the merged TreeMaps through this codec's ObjectMapper.
        jsonGenerator.setCodec(mapper);
        return jsonGenerator;
    }

}
