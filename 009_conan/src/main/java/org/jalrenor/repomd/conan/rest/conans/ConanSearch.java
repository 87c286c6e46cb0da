/*
 * Answers Conan search requests against one repository, both for recipes and for the package
 * binaries of one recipe. search first tries to read the query as a full v1 or v2 recipe reference
 * and, if that recipe is readable and exists, returns just that reference. Otherwise it turns the
 * query into artifact property filters and collects the recipe references of the readable recipe
 * files found. searchPackages requires the recipe path to exist, filters conaninfo artifacts by
 * coordinates and optional settings, and for v2 keeps only those under the requested or latest
 * recipe revision. Both modes share one parser that turns partial references and key=value terms
 * into property names through fixed key tables.
 */
package org.jalrenor.repomd.conan.rest.conans;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanRecipeReference;
import org.jalrenor.repomd.conan.common.ConanV2RecipeReference;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.common.LocalRepoHandlerCommon;
import org.jalrenor.repomd.conan.exceptions.ConanNotFoundException;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;
import org.jalrenor.repomd.conan.index.ConanPackageMetadataExtractor;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanSearch {
    private static final Logger log = LoggerFactory.getLogger(ConanSearch.class);

    /**
     * Translates query keys to stored property names for recipe search; "name" and "package" are
     * aliases for the same property, and keys starting with "compiler" or "options." bypass this
     * table in getQueryKey.
     */
    private static final Map<String, String> QUERY_KEYS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("name", "conan.package.name");
        put("package", "conan.package.name");
        put("version", "conan.package.version");
        put("user", "conan.package.user");
        put("channel", "conan.package.channel");
        put("author", "conan.package.author");
        put("license", "conan.package.license");
        put("url", "conan.package.url");
        put("os", "conan.settings.os");
        put("arch", "conan.settings.arch");
        put("build_type", "conan.settings.build_type");
    }});

    /**
     * Narrower table for package search: apart from the compiler and options prefixes, only os,
     * arch and build_type are accepted, so e.g. "version=1.0" in a package query ends in
     * BAD_REQUEST.
     */
    private static final Map<String, String> QUERY_BINARY_KEYS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("os", "conan.settings.os");
        put("arch", "conan.settings.arch");
        put("build_type", "conan.settings.build_type");
    }});

    private final Repo<ConanWorkContext> repo;

    private final LocalRepoHandlerCommon localRepoHandlerCommon;
    /**
     * One extractor per instance, used only to read package metadata from the conaninfo artifacts
     * that searchPackages keeps.
     */
    private final ConanPackageMetadataExtractor extractor = new ConanPackageMetadataExtractor();

    public ConanSearch(@Nonnull Repo<ConanWorkContext> repo) {
        this.repo = repo;
        // Built from the same repo; it is used only to resolve the latest recipe revision when a
        // v2 package search gives none.
        localRepoHandlerCommon = LocalRepoHandlerCommon.localRepoHandlerCommonFactory(repo);
    }

    /**
     * A null query skips the reference check and, through parseQuery, searches every recipe name.
     * The reference path returns a hash set and the template path returns a sorted set.
     */
    public final Set<String> search(String query) {
        //check if query is a full recipe reference
        try {
            // A query that parses as a reference but is missing or unreadable raises
            // ConanNotFoundException and ends with an empty result; only a query that parses as
            // neither v1 nor v2 reaches the template search.
            if (query != null && isQueryOfAReferenceThatExists(query)) {
                //todo: should it be in a separate method - searchByReference(String)
                return Sets.newHashSet(adjustQueryIfNeeded(query));
            }
        } catch (ConanNotFoundException e) {
            log.debug(e.getMessage());
            return Sets.newHashSet();
        }

        //otherwise treat it as a template query
        Map<String, String> properties = parseQuery(query);
        log.trace("Searching for properties {}", properties);

        SortedSet<String> result = Sets.newTreeSet();
        Iterable<Artifact> artifacts = repo.findArtifacts(properties);
        List<String> conanFiles = new ArrayList<>();
        List<String> conanInfos = new ArrayList<>();
        for (Artifact artifact : artifacts) {
            String path = artifact.getPath();
            // Unreadable artifacts are dropped before classification, so neither the result nor
            // the consistency log reveals them.
            if (!repo.canRead(path)) {
                continue;
            }
            if (ConanPaths.isConanInfoFile(path)) {
                conanInfos.add(path);
                continue;
            }
            if (ConanPaths.isPackageRecipe(path)) {
                conanFiles.add(path);
                continue;
            }
            // Not conanfile nor conaninfo
            log.error("Search found an artifact with properties that is not conanfile nor conaninfo: {}", path);
        }
        // Recipes are collected before binaries are checked, so each conaninfo path can be matched
        // against the complete set of recipe references; binaries never add entries to the result.
        for (String path : conanFiles) {
            String packageReference = ConanPaths.getRecipeReferenceV1(path);
            result.add(packageReference);
        }
        for (String path : conanInfos) {
            String packageReference = ConanPaths.getRecipeReferenceV1(path);
            if (!result.contains(packageReference)) {
                log.error("Consistency error in repo {}: Recipe {} missing for package binary in {}",
                        repo.getId(), packageReference, path);
            }
        }
        log.trace("Search results {}", result);
        return result;
    }

    /**
     * Only the part before the first '#' is kept, so a revision suffix never appears in the
     * returned reference.
     */
    private String adjustQueryIfNeeded(String query) {
        // strip anything after '#' from the reference, e.g. MyPkg/0.1@demo/stable#123abc -> MyPkg/0.1@demo/stable
        if (StringUtils.indexOf(query, "#") != -1) {
            return StringUtils.substringBefore(query, "#");
        }
        return query;
    }

    /**
     * Returns true only when the parsed recipe path is readable and exists, throws
     * ConanNotFoundException when a parsed reference fails either check, and returns false only
     * when neither the v1 nor the v2 parser accepts the query. canRead is tested first and
     * short-circuits, so a forbidden recipe is reported exactly like a missing one.
     */
    private boolean isQueryOfAReferenceThatExists(String query) {
        try {
            ConanRecipeReference reference = ConanRecipeReference.fromReference(query);
            String recipePath = ConanPaths.getRecipePath(reference.getConanPackageModel());

            if (!repo.canRead(recipePath) || !repo.exists(recipePath)) {
                throw new ConanNotFoundException("Conan recipe is doesn't exist or forbidden to user");
            }
            return true;
        } catch (IllegalArgumentException e) {
            //try to parse as a v2 reference
            log.debug("Not a v1 recipe reference: '{}', trying fallback to v2", query);
            try {
                ConanV2RecipeReference reference = ConanV2RecipeReference.fromReference(query);
                // A v2 reference carries a revision, so its recipe path includes that revision,
                // unlike the v1 path above.
                String recipePath = ConanPaths.getRecipePathWithRevision(reference.getConanPackageModel());
                if (!repo.canRead(recipePath) || !repo.exists(recipePath)) {
                    throw new ConanNotFoundException("Conan recipe is doesn't exist or forbidden to user");
                }
                return true;
            } catch (IllegalArgumentException e2) {
                log.debug("Not a v1/v2 recipe reference: '{}', returning original query", query);
            }
        }
        return false;
    }

    /**
     * Returns package id to metadata. A missing recipe path gives 404 before any artifact lookup.
     * When isV1 is true no revision filtering is done, and a later artifact with the same package
     * id replaces an earlier one in the map.
     */
    public final Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query, boolean isV1) {
        Map<String, SearchResultsPackageMetadata> result = new HashMap<>();

        String recipePath = ConanPaths.getRecipePath(packageModel);
        if (!repo.exists(recipePath)) {
            log.debug("Recipe not found: {}", recipePath);
            throw newWebApplicationException(Response.Status.NOT_FOUND, "Recipe not found: " + recipePath);
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("conan.package.name", packageModel.getPackageName());
        properties.put("conan.package.version", packageModel.getVersion());
        properties.put("conan.package.user", packageModel.getUser());
        properties.put("conan.package.channel", packageModel.getChannel());
        // The binary query is added after the coordinates, and every key it can produce is a
        // settings or options property, so it can narrow the search but never overwrite name,
        // version, user or channel.
        properties.putAll(parseBinaryQuery(query));
        Iterable<Artifact> artifacts = repo.findArtifacts(properties);

        // Filters run in order: conaninfo files only, then revision match, then read permission;
        // only artifacts passing all three are extracted.
        StreamSupport.stream(artifacts.spliterator(), false)
                .filter(artifact -> ConanPaths.isConanInfoFile(artifact.getPath()))
                .filter(artifact -> filterAccordingToRevision(artifact, packageModel, isV1))
                .filter(artifact -> repo.canRead(artifact.getPath()))
                .forEach(
                        artifact -> {
                            // An artifact whose path yields no package id is logged and left out
                            // of the result instead of being stored under an empty key.
                            String packageId = ConanPaths.getPackageId(artifact.getPath());
                            if (StringUtils.isNotEmpty(packageId)) {
                                ConanPackageMetadata info = extractor.extract(repo, artifact);
                                result.put(packageId, new SearchResultsPackageMetadata(info));
                            } else {
                                log.warn("Couldn't detect package id for '{}'", artifact.getPath());
                            }
                        }
                );

        return result;
    }

    /**
     * An explicit rRev is compared directly; an empty one triggers a lookup of the latest revision
     * for the recipe.
     */
    private boolean filterAccordingToRevision(Artifact artifact, ConanPackageModel packageModel, boolean isV1) {
        if (isV1) {
            return true;
        }

        String rRev = packageModel.getRRev();
        if (StringUtils.isEmpty(rRev)) {
            log.debug("RRev is not provided for package search");
            return isPathMatchingLatestRRev(artifact, packageModel);
        } else {
            return isUnderRecipeRevision(artifact, rRev);
        }
    }

    /**
     * The revision is read back from packageModel after findLatestRecipeRevision, so the lookup
     * works by filling in the model; once it is set, later artifacts in the same stream take the
     * direct comparison branch in filterAccordingToRevision. If no revision is found, every
     * artifact is rejected.
     */
    private boolean isPathMatchingLatestRRev(Artifact artifact, ConanPackageModel packageModel) {
        localRepoHandlerCommon.findLatestRecipeRevision(packageModel);
        String rRev = packageModel.getRRev();
        if (StringUtils.isEmpty(rRev)) {
            // todo: should we throw instead?
            if (log.isWarnEnabled()) {
                log.warn("Couldn't find latest, check recipe index: {}", packageModel.toRecipeCoordinatesString());
            }
            return false;
        }
        return isUnderRecipeRevision(artifact, rRev);
    }

    /**
     * Callers pass a non-empty rRev, so a path without a detectable revision (null) never matches
     * and only produces a warning.
     */
    private boolean isUnderRecipeRevision(Artifact artifact, String rRev) {
        String pathRevision = ConanPaths.getRRev(artifact.getPath());
        if (pathRevision == null) {
            log.warn("Couldn't detect recipe revision for '{}'", artifact.getPath());
        }
        return rRev.equals(pathRevision);
    }


    /**
     * The key is lower-cased but the value is not. A key starting with "compiler", e.g.
     * "compiler.version", becomes "conan.settings.compiler.version"; "options.shared" becomes
     * "conan.options.shared". Any other key must be in queryDict or the request fails with
     * BAD_REQUEST.
     */
    private static String getQueryKey(String key, Map<String, String> queryDict) {
        key = key.toLowerCase();
        if (key.startsWith("compiler")) {
            return "conan.settings." + key;
        } else if (key.startsWith("options.")) {
            return "conan." + key;
        }
        String result = queryDict.get(key);
        if (result == null) {
            log.debug("Unknown query key: {}", key);
            throw newWebApplicationException(Response.Status.BAD_REQUEST, "Unknown query key: " + key);
        }
        return result;
    }

    /**
     * Without a query the only filter is the name pattern "*", which the template search uses to
     * list all recipes.
     */
    private static Map<String, String> parseQuery(String query) {
        if (query == null) {
            Map<String, String> properties = new HashMap<>();
            properties.put("conan.package.name", "*");
            return properties;
        }

        return parseQueryBase(query, true, QUERY_KEYS);
    }

    /**
     * Without a query the package search is limited only by the recipe coordinates.
     */
    private static Map<String, String> parseBinaryQuery(String query) {
        if (query == null) {
            return new HashMap<>();
        }

        return parseQueryBase(query, false, QUERY_BINARY_KEYS);
    }

    private static Map<String, String> parseQueryBase(String query, boolean allowSingleToken, Map<String, String> queryDict) {
        // turn a partial reference (name/version@user/channel) into key=value tokens
        String[] partialRefTokens = query.replace("@", "/").split("/");
        if (partialRefTokens.length > 1) {
            StringBuilder newQuery = new StringBuilder();
            newQuery.append(partialRefTokens[0]);
            newQuery.append(", version=" + partialRefTokens[1]);
            if (partialRefTokens.length > 2) {
                newQuery.append(", user=" + partialRefTokens[2]);
            }
            if (partialRefTokens.length > 3) {
                newQuery.append(", channel=" + partialRefTokens[3]);
            }
            query = newQuery.toString();
        }
        // query is reassigned above, so this final copy is what lets the lambda report the
        // rewritten query.
        String effectiveQuery = query;
        Map<String, String> properties = new HashMap<>();
        forEachPropertyTokensInQuery(query, tokens -> {
            // A bare token is a recipe name only in recipe search; in package search it ends in
            // BAD_REQUEST, as does any term with more than one '='.
            if (tokens.length == 1 && allowSingleToken) {
                properties.put("conan.package.name", tokens[0]);
            } else if (tokens.length == 2) {
                String key = getQueryKey(tokens[0], queryDict);
                properties.put(key, tokens[1]);
            } else {
                log.debug("Unexpected query syntax: {}", effectiveQuery);
                throw newWebApplicationException(Response.Status.BAD_REQUEST, "Unexpected query syntax: " + effectiveQuery);
            }
        });
        return properties;
    }

    /**
     * Terms are split on ',' and each term on '=', giving one token for a bare name and two for
     * key=value.
     */
    private static void forEachPropertyTokensInQuery(String query, Consumer<String[]> propTokensHandler) {
        query = normalizeQuery(query);
        for (String prop : query.split(",")) {
            String[] tokens = prop.split("=");
            propTokensHandler.accept(tokens);
        }
    }

    /**
     * "os=Linux AND arch=x86" becomes "os=Linux,arch=x86": AND is lower-cased, " and " becomes a
     * comma, and all remaining spaces are removed, including any inside values.
     */
    private static String normalizeQuery(String query) {
        return query.replace(" AND ", " and ").replace(" and ", ",").replace(" ", "");
    }

    /**
     * Carries the status and message as the response entity, so the client receives the text and
     * not a generic error page.
     */
    private static WebApplicationException newWebApplicationException(Response.Status status, String message) {
        return new WebApplicationException(Response.status(status).entity(message).build());
    }
}
