/*
 * Combines cookbook data from the local repository and a remote Chef server so that every URL in
 * the response points at the local Chef API. List merges parse remote JSON into CookbookList
 * objects, join them with the local ones and replace each cookbook URL with getCookbookUrl(name).
 * Detail merges move version URLs onto the local API with changeChefApiURL. Version details are
 * streamed token by token, with their cookbook and file URLs moved the same way. All URL work goes
 * through the ChefUrlUtils given to the constructor, and the rewrites change the Cookbook objects
 * passed in.
 */
package org.jalrenor.repomd.chef.util;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.jalrenor.repomd.chef.model.Cookbook;
import org.jalrenor.repomd.chef.model.CookbookDetails;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merge the local response with remote response.
 * The merge just consists of merging the Cookbook list in the Cookbook response
 */
public class CookbooksMerger {

    private static final Logger log = LoggerFactory.getLogger(CookbooksMerger.class);
    /**
     * Every URL-rewriting path in this class goes through this object.
     */
    private ChefUrlUtils chefUrlUtils;

    public CookbooksMerger(@Nonnull ChefUrlUtils chefUrlUtils) {
        this.chefUrlUtils = chefUrlUtils;
    }

    /**
     * Merged the local and the remote cookbooks.
     * The Cookbook URLs are rewritten to point to the Chef API URL
     *
     * @param localCookbooks  The local cookbooks
     * @param remoteCookbooks The remote cookbooks
     * @return a pojo with the merged list and an indication whether the remote had any cookbooks
     */
    public MergeResult mergeCookbooks(@Nonnull CookbookList localCookbooks, CookbookList remoteCookbooks) {
        log.debug("Starting merging local Cookbooks {}", localCookbooks);
        log.trace("Local Cookbooks list: {}", localCookbooks.getCookbooks());
        CookbookList cookbookList = new CookbookList();
        // The set is seeded with local cookbooks. A remote cookbook equal to a local one under
        // Cookbook's equals and hashCode is therefore dropped and the local instance kept. The
        // list order is the set's iteration order, not the order of either input.
        Set<Cookbook> mergedCookbooks = Sets.newHashSet(localCookbooks.getCookbooks());
        boolean remoteStreamHasCookbooks = false;
        if (remoteCookbooks != null) {
            mergedCookbooks.addAll(remoteCookbooks.getCookbooks());
            // True whenever the remote list is non-empty, even if every remote entry was a
            // duplicate of a local one.
            remoteStreamHasCookbooks = !remoteCookbooks.getCookbooks().isEmpty();
        }
        // changeCookbookUrl changes the shared Cookbook instances, so the callers' local and
        // remote lists also see the rewritten URLs.
        List<Cookbook> cookbooks = mergedCookbooks.stream().map(this::changeCookbookUrl).collect(Collectors.toList());
        cookbookList.setCookbooks(cookbooks);
        // The total is recomputed from the merged set. For example, 3 local and 4 remote cookbooks
        // with 2 in common give a total of 5.
        cookbookList.setTotal(mergedCookbooks.size());
        MergeResult mergeResult = new MergeResult(cookbookList, remoteStreamHasCookbooks);
        log.debug("Finished merging local Cookbooks {}", localCookbooks);
        log.trace("Merged Cookbooks {}", cookbookList.getCookbooks());
        return mergeResult;
    }

    /**
     * Null input, a null list or an empty list is returned as is. Otherwise the result is a new
     * CookbookList with rewritten cookbook URLs and the original start and total.
     */
    public CookbookList rewriteCookbookListUrls(CookbookList originalCokbookList) {
        if (originalCokbookList!=null && originalCokbookList.getCookbooks() != null && !originalCokbookList.getCookbooks().isEmpty()) {
            List<Cookbook> cookbooks = originalCokbookList.getCookbooks();
            List<Cookbook> modifiedCookbooks = cookbooks.stream()
                    .map(this::changeCookbookUrl)
                    .collect(Collectors.toList());
            CookbookList modifiedCookbookList = new CookbookList();
            modifiedCookbookList.setCookbooks(modifiedCookbooks);
            modifiedCookbookList.setStart(originalCokbookList.getStart());
            modifiedCookbookList.setTotal(originalCokbookList.getTotal());
            return modifiedCookbookList;
        }
        return originalCokbookList;
    }

    /**
     * A null or unparseable stream becomes null. The merge then returns only the local cookbooks,
     * with hasMergedSomething false.
     */
    public MergeResult mergeCookbooks(@Nonnull CookbookList localCookbooks, InputStream remoteCookbooks) {
        CookbookList remoteCookbooksList = cookbooksFromStream(remoteCookbooks);
        return mergeCookbooks(localCookbooks, remoteCookbooksList);
    }


    /**
     * Parse a Cookbook list from the provided InputStream.
     * Returns null if the stream is null or cannot be parsed.
     */
    public CookbookList cookbooksFromStream(InputStream stream) {
        try {
            if (stream == null) {
                return null;
            }

            JsonParser jsonParser = createJsonParser(stream);
            return jsonParser.readValueAs(CookbookList.class);
        } catch (Exception e) {
            log.error("Couldn't parse the remote stream", e);
            return null;
        }
    }

    /**
     * Replaces the cookbook's URL with the local one built from its name alone, whatever URL it
     * had before. It returns the same instance so it can be used in map.
     */
    private Cookbook changeCookbookUrl(Cookbook cookbook) {
        String internalUrl = chefUrlUtils.getCookbookUrl(cookbook.getName());
        cookbook.setUrl(internalUrl);
        return cookbook;
    }

    /**
     * Each parser gets its own ObjectMapper, set to ignore unknown JSON properties so extra fields
     * in remote payloads don't make readValueAs fail.
     */
    private JsonParser createJsonParser(@Nonnull InputStream remoteCookbooks) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JsonParser jp = jsonFactory.createJsonParser(remoteCookbooks);
        jp.setCodec(mapper);
        return jp;
    }


    /**
     * Reads the remote details in full, moves each remote version URL onto the local API, then
     * appends the local cookbook's version URLs, moved the same way. Every other field comes from
     * the remote object, and parse errors propagate as IOException.
     */
    public CookbookDetails mergeCookbookDetail(CookbookDetails localCookbook, @Nonnull InputStream remoteCookbook) throws IOException {
        JsonParser jsonParser = createJsonParser(remoteCookbook);
        CookbookDetails details = jsonParser.readValueAs(CookbookDetails.class);
        Collection<String> versionsUrl = details.getVersionsUrl().stream()
                .map(versionUrl -> chefUrlUtils.changeChefApiURL(versionUrl))
                .collect(Collectors.toList());
        details.setVersionsUrl(versionsUrl);
        if (localCookbook != null) {
            localCookbook.getVersionsUrl().stream()
                    .map(versionUrl -> chefUrlUtils.changeChefApiURL(versionUrl))
                    .forEach(details::addVersionUrl);
        }
        return details;
    }
    
    public StreamingOutput changeUrlsInRemoteVersionDetails(InputStream versionDetails) {
        // Nothing is read until the returned output is written. Each token is copied from parser
        // to generator and flushed, so the whole document is never held in memory.
        return output -> {
            try {
                JsonParser jp = createJsonParser(versionDetails);
                JsonGenerator jsonGenerator = new JsonFactory().createJsonGenerator(output, JsonEncoding.UTF8);
                for (JsonToken currentToken = jp.nextToken(); currentToken != null; currentToken = jp.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        jsonGenerator.copyCurrentEvent(jp);
                        // These names are matched at any nesting depth, not only at the top level.
                        if ("cookbook".equals(jp.getCurrentName()) || "file".equals(jp.getCurrentName())) {
                            currentToken = jp.nextToken();
                            if (currentToken == JsonToken.VALUE_STRING) {
                                String url = jp.getText();
                                String newUrl = chefUrlUtils.changeChefApiURL(url);
                                jsonGenerator.writeString(newUrl);
                            } else {
                                //try to copy current event for all reset cases
                                jsonGenerator.copyCurrentEvent(jp);
                            }
                        }
                    } else {
                        //try to copy current event for all reset cases
                        jsonGenerator.copyCurrentEvent(jp);
                    }
                    jsonGenerator.flush();
                }
            } finally {
                // Both streams are closed even when parsing fails, so the caller cannot reuse
                // either one afterwards.
                IOUtils.closeQuietly(versionDetails);
                IOUtils.closeQuietly(output);
            }
        };
    }

    /**
     * Pairs the merged list with a flag that is true only when the remote list was present and
     * non-empty.
     */
    public static class MergeResult {
        CookbookList cookbookList;
        boolean hasMergedSomething;

        public MergeResult(CookbookList cookbookList, boolean hasMergedSomething) {
            this.cookbookList = cookbookList;
            this.hasMergedSomething = hasMergedSomething;
        }

        public CookbookList getCookbookList() {
            return cookbookList;
        }

        public boolean hasMergedSomething() {
            return hasMergedSomething;
        }
    }
}
