/*
 * Merges npm package metadata from the member repositories of a virtual repository into one
 * document. For each member that is not blacked out, merge asks the local or remote handler for
 * the package and parses a string body as JSON. It then rewrites every version's tarball URL under
 * the virtual repo id and, when the virtual repo enables external dependencies, replaces external
 * dependency specs with fetched packages. The first metadata accepted becomes mergedMetadata;
 * later ones only add versions it lacks, and then the general fields are recomputed from the
 * latest version. The shared NpmRequestContext is rewrapped on every merge call.
 */
package org.talleto.addon.npm.repo.merge;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.npm.NpmService;
import org.talleto.addon.npm.repo.NpmRemoteRepoHandler;
import org.talleto.addon.npm.repo.remote.external.NpmDependencyFetcherFactory;
import org.talleto.addon.npm.repo.remote.external.NpmNopFetcher;
import org.talleto.addon.npm.repo.remote.external.NpmRemoteFetcher;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.ExternalDependenciesConfig;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageSlimMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmPackageMetadataMerger extends NpmMetadataMerger<NpmPackageMetadata> {

    private static final Pattern HTTP_GIT_PATTERN = Pattern.
            compile("^(http|https)://github.com/([^/]+)/([^/]+)$");
    private static final Logger log = LoggerFactory.getLogger(NpmPackageMetadataMerger.class);

    private Repo<NpmWorkContext> repo;
    private String packageName;
    private NpmRequestContext context;
    private NpmRemoteRepoHandler npmRemoteRepoHandler;
    private NpmService npmService;
    /**
     * When false, string responses are parsed as NpmPackageSlimMetadata instead of the full model.
     */
    private boolean fullMetadata;

    public NpmPackageMetadataMerger(InternalRepositoryService repoService, Repo<NpmWorkContext> repo,
            String packageName, NpmRequestContext context, NpmRemoteRepoHandler npmRemoteRepoHandler,
            boolean fullMetadata) {
        // The npmTagLatestByPublish setting is read once, at construction, and handed to the base
        // merger.
        super(repoService, repo.getId(), ConstantValues.npmTagLatestByPublish.getBoolean());
        this.repo = repo;
        this.packageName = packageName;
        this.context = context;
        this.npmRemoteRepoHandler = npmRemoteRepoHandler;
        this.fullMetadata = fullMetadata;
        // The service is looked up from the application context rather than injected, and it is
        // used only to read metadata of cached external packages.
        this.npmService = ContextHelper.get().beanForType(NpmService.class);
    }

    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        // Wraps the request again on each call, so after N members the request carries N nested
        // wrappers that all blank If-None-Match.
        convertContext(context);
        Response response = null;
        // A blacked-out member leaves response null, so responseNotEmpty rejects it and merge
        // returns false.
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                response = new NpmLocalRepoHandler().getPackageMetadata(createNpmRepo(realRepoKey, context.httpRequest),
                        packageName, context, fullMetadata);
            } else {
                response = npmRemoteRepoHandler.getPackageMetadata(createNpmRepo(realRepoKey, context.httpRequest),
                        packageName, context, fullMetadata);
            }
        }
        if (responseNotEmpty(response)) {
            // the entity is either a json string or an already parsed metadata object
            Object entity = response.getEntity();
            NpmPackageMetadata packageMetadata = null;
            if (entity instanceof String) {
                try {
                    // parse as slim metadata unless full metadata was requested
                    Class<? extends NpmPackageMetadata> asClass = fullMetadata ? NpmPackageMetadata.class :
                            NpmPackageSlimMetadata.class;
                    // The cast is needed because bytesAsClass is typed by the wildcard class, and
                    // the slim type is a subtype of NpmPackageMetadata.
                    packageMetadata = (NpmPackageMetadata) JacksonReader.bytesAsClass(
                            ((String)entity).getBytes(Charset.forName("UTF-8")), asClass);
                } catch (IOException e) {
                    log.error("Unable to covert string response to npm metadata: {}", e.getMessage());
                    log.debug("Unable to covert string response to npm metadata: {}", e.getMessage(), e);
                }
            } else if (entity instanceof NpmPackageMetadata) {
                packageMetadata = (NpmPackageMetadata) response.getEntity();
            }
            // A parse failure leaves packageMetadata null, so the member is skipped and merge
            // reports false instead of throwing.
            if (packageMetadata != null) {
                mergeNpmPackageMetadata(realRepoKey, packageMetadata);
                return true;
            }
        }
        return false;
    }

    /**
     * Tarball and dependency rewriting happen before the merge, so both the first metadata and the
     * versions added later are already rewritten.
     */
    private void mergeNpmPackageMetadata(String realRepoKey, NpmPackageMetadata metadata) {
        // point the tarball urls at the virtual repo
        replaceTarballUrls(realRepoKey, metadata);

        // Fetch and replace external dependencies, also fix the metadata json
        fetchAndReplaceExternalDependencies(metadata);

        if (mergedMetadata == null) {
            // this is the first package being merged
            mergedMetadata = metadata;
        } else {
            // versions already merged from earlier repos take precedence
            metadata.getVersions().map.forEach(mergedMetadata.getVersions().map::putIfAbsent);
            Repo<NpmWorkContext> npmWorkContext = createNpmRepo(realRepoKey, context.httpRequest);
            mergeGeneralPackageMetadataFields(mergedMetadata, metadata);
            // Latest-version fields are recomputed only from the second member onward; the first
            // metadata keeps the fields it arrived with.
            setGeneralFieldsFromLatestVersion(mergedMetadata, npmWorkContext.getWorkContext());
        }
    }

    private void replaceTarballUrls(String realRepoKey, NpmPackageMetadata metadata) {
        String baseUrl = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl());
        for (NpmMetadata npmVersionInfo : metadata.getVersions().map.values()) {
            // Example: ".../api/npm/npm-local/foo/-/foo-1.0.0.tgz" with key "npm-local" becomes
            // the base URL plus the virtual id plus "/foo/-/foo-1.0.0.tgz". If the marker is
            // absent, substringAfter yields an empty string and only the base URL plus id remain.
            String filePath = StringUtils.substringAfter(npmVersionInfo.dist.tarball, "api/npm/" + realRepoKey);
            npmVersionInfo.dist.tarball = baseUrl + repo.getId() + filePath;
        }
    }

    private void fetchAndReplaceExternalDependencies(NpmPackageMetadata metadata) {
        // The descriptor is that of the virtual repo, since repo.getId() is the virtual id, not
        // the member key.
        VirtualRepoDescriptor descriptor = ContextHelper.get().getRepositoryService()
                .virtualRepoDescriptorByKey(repo.getId());
        ExternalDependenciesConfig externalDependenciesConfig = descriptor.getExternalDependencies();
        if (externalDependenciesConfig != null &&
                externalDependenciesConfig.isEnabled()
                && externalDependenciesConfig.getRemoteRepo() != null) {

            if(metadata.getVersions() != null) {
                metadata.getVersions().map.values()
                    .forEach(npmMetadata -> {
                        log.trace("Performing external dependency rewrite for 'Dependencies' fields");
                        // All three dependency maps of each version are rewritten in place, so
                        // changes land directly in the metadata being merged.
                        rewriteDependenciesIfNeeded(descriptor, npmMetadata, npmMetadata.getDependencies());

                        log.trace("Performing external dependency rewrite for 'optionalDependencies' fields");
                        rewriteDependenciesIfNeeded(descriptor, npmMetadata, npmMetadata.optionalDependencies);

                        log.trace("Performing external dependency rewrite for 'devDependencies' fields");
                        rewriteDependenciesIfNeeded(descriptor, npmMetadata, npmMetadata.devDependencies);
                    });
            }
        } else {
            // skip, the config is missing, disabled or has no remote repository
            log.debug("Skipping external dependencies check, config is empty");
        }
    }

    private void rewriteDependenciesIfNeeded(VirtualRepoDescriptor descriptor, NpmMetadata npmMetadata,
            Map<String, ?> dependenciesMap) {
        // Values are either a version string or, for aliased modules, a map holding a "version"
        // entry; any other shape is logged and left unchanged.
        if(dependenciesMap!=null && !dependenciesMap.isEmpty()) {
            dependenciesMap.entrySet().forEach(entry -> {
                if (entry.getValue() instanceof String ) {
                    // Fixing simple node-version structure
                    if(isExternalDependency(descriptor, (String) entry.getValue())) {
                        try {
                            replaceExternalDependencies(descriptor , npmMetadata, (Map.Entry<String, String>) entry);
                        } catch(ClassCastException e) {
                            log.debug("Could not cast dependencies for {}", entry.getKey());
                        }
                    }
                } else if(entry.getValue() instanceof Map) {
                    // Fixing alias module structure where the structure of value is map and not string
                    try {
                        Map<String, String> depValue = (Map<String, String>) entry.getValue();
                        // For aliases structure version is the only value under map
                        String version = depValue.get("version");
                        if(StringUtils.isNotBlank(version)) {
                            // The first entry of the alias map is rewritten, and that entry is the
                            // version entry when "version" is the map's only key.
                            replaceExternalDependencies(descriptor , npmMetadata,
                                    depValue.entrySet().iterator().next());
                        }
                    } catch (ClassCastException e) {
                        log.debug("Could not cast dependencies value map for {}", entry.getKey());
                    }
                } else {
                    log.debug("Could not identify dependencies structure for {}:{}", npmMetadata.name, npmMetadata.version);
                }
            });
        }
    }

    private void replaceExternalDependencies(VirtualRepoDescriptor descriptor, NpmMetadata npmMetadata,
            Map.Entry<String, String> entry) {
        // A GitHub http(s) URL is turned into its git+ form first, so the factory sees the same
        // spec it would for a git dependency.
        NpmRemoteFetcher fetcher = NpmDependencyFetcherFactory.create(descriptor,
                alterDependencyUrlIfNeeded(entry.getValue()), entry.getKey());
        log.trace("External dependencies references found for package: '{}@{}'", npmMetadata.name, npmMetadata.version);

        if (fetcher.fetch()) {
            // Replacing external dependency with corresponding version
            RepoPath repoPath = fetcher.getRepoPath();
            // The cached copy is addressed by the fetched repo key with "-cache" appended and the
            // same path.
            RepoPath cacheRepoPath = RepoPathFactory.create(repoPath.getRepoKey() + "-cache",
                    repoPath.getPath());
            // fetch the npm metadata of the cached package
            npmService.getNpmMetadata(cacheRepoPath);
            // point the dependency at the fetched external package
            entry.setValue(repoPath.getPath().substring("_external".length() + 1) +
                    "-art-external");
        }
    }

    private String alterDependencyUrlIfNeeded(String dependency) {
        Matcher httpGitMatcher = HTTP_GIT_PATTERN.matcher(dependency);
        if (httpGitMatcher.matches()) {
            return "git+" + httpGitMatcher.group(1) + "://github.com/" + httpGitMatcher.group(2) + "/" +
                    httpGitMatcher.group(3) + ".git";
        }
        return dependency;
    }

    private boolean isExternalDependency(VirtualRepoDescriptor descriptor, String dependencyValue) {
        // A null package name is passed because only the fetcher's type is checked here, not its
        // target.
        return !(NpmDependencyFetcherFactory.create(descriptor, dependencyValue, null) instanceof NpmNopFetcher);
    }

    /**
     * Runs on the merged metadata, so every version from every member gets a lastModified value
     * before the latest one is chosen.
     */
    private void setGeneralFieldsFromLatestVersion(NpmPackageMetadata metadata, NpmWorkContext context) {
        // setting time and constructing list of package versions
        List<NpmMetadata> mds = Lists.newArrayList(metadata.getVersions().map.values());
        Map<String, String> timeMap = metadata.time.getMap();
        for (NpmMetadata version : mds) {
            String time = timeMap.get(version.version);
            if (time != null) { // some versions have no time entry
                // Joda's parser throws IllegalArgumentException on a time string that is not
                // ISO-8601, which would abort the merge of this member.
                DateTime date = ISODateTimeFormat.dateTimeParser().parseDateTime(time);
                version.lastModified = date.getMillis();
            } else{
                // Versions without a time entry get 0, so they rank as the oldest when
                // lastModified is compared.
                version.lastModified = 0l;
            }
        }
        // The member repo's work context and the merged dist-tags decide which version counts as
        // latest.
        NpmMetadata latestNpmMetadata = NpmUtils.updateAndGetLatest(mds, context, metadata.distTags.getMap());
        NpmUtils.mergeGeneralFieldsFromLatestVersion(metadata, latestNpmMetadata);
    }

    private void convertContext(final NpmRequestContext context) {
        context.httpRequest = new HttpServletRequestWrapper(context.httpRequest) {
            @Override
            public String getHeader(String name) {
                if (StringUtils.equals(name, "If-None-Match")) {
                    // Blanking the client's entity tag makes member handlers answer with the full
                    // body; only status 200 with an entity is accepted by responseNotEmpty.
                    return "";
                }
                return super.getHeader(name);
            }
        };
    }
    
    private boolean responseNotEmpty(Response response) {
        // Any non-200 status, including 304 or 404, is treated as no data from that member.
        return response != null && response.getEntity() != null 
                && response.getStatus() == Response.Status.OK.getStatusCode();
    }

}
