package org.talleto.addon.puppet;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.puppet.common.PuppetRepoWorkItem;
import org.talleto.addon.puppet.common.PuppetWorkItem;
import org.talleto.addon.puppet.helpers.PuppetRepositoryTypeHelper;
import org.talleto.addon.puppet.repo.PuppetPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiProperty;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;
import org.talleto.util.PerfTimer;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.puppet.PuppetMetadataExtractor;
import org.jalrenor.repomd.puppet.PuppetPackageMetadataIndexer;
import org.jalrenor.repomd.puppet.PuppetRepoMetadataIndexer;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.Releases;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PuppetServiceImpl implements PuppetService {
    private static final Logger log = LoggerFactory.getLogger(PuppetServiceImpl.class);

    @Autowired
    private PuppetRepositoryTypeHelper typeHelper;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private PropertiesService propertiesService;
    @Autowired
    private AqlService aqlService;

    @Override
    @Nullable
    public ModuleMetadata getModuleMetadata(RepoPath repoPath) {
        // The stream is closed by try-with-resources; any read or parse failure is logged and
        // yields null.
        try (InputStream stream = repositoryService.getResourceStreamHandle(repoPath).getInputStream()) {
            return new PuppetMetadataExtractor().readModuleMetadata(stream, repoPath.toString());
        } catch (Exception e) {
            log.error("Failed to extract puppet metadata from artifact in path '{}': {}", repoPath, e.getMessage());
            log.debug("Failed to extract puppet metadata from artifact in path '{}'.", repoPath, e);
        }
        return null;
    }

    @Override
    @Nullable
    public ModuleMetadata extractAndAnnotateModuleMetadata(RepoPath repoPath) {
        // The proxied bean from the context is passed instead of this, so calls made through it
        // get the @Async handling.
        PuppetPackageWorkContext context = new PuppetPackageWorkContext(getAopEnabledPuppetService());
        ArtifactoryService<PuppetWorkContext> repo = new ArtifactoryService<>(context, repoPath.getRepoKey());
        try {
            // Retrieve the puppet package
            Artifact artifact = repo.artifact(repoPath.getPath());
            if (artifact == null) {
                return null;
            }
            // Extract metadata and update properties
            return new PuppetMetadataExtractor().extract(repo, artifact);
        } catch (Exception e) {
            log.error("Failed to extract puppet metadata from artifact in path '{}': {}", repoPath, e.getMessage());
            log.debug("Failed to extract puppet metadata from artifact in path '{}'.", repoPath, e);
        }
        return null;
    }

    @Override
    public void calculatePuppetMetadataAsync(PuppetWorkItem workItem) {
        PuppetPackageWorkContext context = new PuppetPackageWorkContext(workItem.getModuleName(), repositoryService);
        ArtifactoryService<PuppetWorkContext> repo = new ArtifactoryService<>(context, workItem.getRepoKey());
        String repoKey = workItem.getRepoKey();
        String moduleName = workItem.getModuleName();

        log.debug("Puppet metadata calculation has been started for package '{}' in repo '{}'", moduleName, repoKey);
        PerfTimer timer = new PerfTimer();
        try {
            // Generate Index
            new PuppetPackageMetadataIndexer().index(repo, null);

            // Generate Global Index
            PuppetService puppetService = getAopEnabledPuppetService();
            // Called through the Spring proxy; a direct call on this would skip the @Async queue
            // and run the repo-wide index inline. Every package reindex ends by queuing this
            // rebuild.
            puppetService.calculatePuppetRepoMetadataAsync(new PuppetRepoWorkItem(repoKey));
        } catch (Exception e) {
            log.error("Failed to calculate index for puppet module '{}': {}", moduleName, e.getMessage());
            log.debug("Failed to calculate index for puppet module '{}'.", moduleName, e);
        }
        timer.stop();
        log.debug("Puppet metadata calculation has been completed for package '{}' in repo '{}' in {}", moduleName,
                repoKey, timer);
    }

    @Override
    public void calculatePuppetRepoMetadataAsync(PuppetRepoWorkItem workItem) {
        PuppetPackageWorkContext context = new PuppetPackageWorkContext("", repositoryService);
        String repoKey = workItem.getRepoKey();
        ArtifactoryService<PuppetWorkContext> repo = new ArtifactoryService<>(context, repoKey);
        try {
            new PuppetRepoMetadataIndexer().index(repo, null);
        } catch (Exception e) {
            log.error("Failed to calculate repository index for '{}': {}", repoKey, e.getMessage());
            log.error("Failed to calculate repository index", e);
        }
    }

    @Override
    public boolean isPuppetFile(RepoPath repoPath) {
        RepoDescriptor descriptor = repositoryService.repoDescriptorByKey(repoPath.getRepoKey());
        // Only files in Puppet repositories that already carry a puppet.name property count; all
        // others return false.
        if (descriptor != null && RepoType.Puppet.equals(descriptor.getType())) {
            Properties properties = propertiesService.getProperties(repoPath);
            return properties.containsKey("puppet.name");
        }
        return false;
    }

    @Override
    public void indexLocalRepo(String repoKey) {
        // Only local repositories are reindexed
        if (typeHelper.isLocal(repoKey)) {
            AqlEagerResult<AqlProperty> eagerResult = findPuppetPackagesInRepo(repoKey);
            PuppetService aopPuppetService = getAopEnabledPuppetService();
            eagerResult.getResults()
                    .stream()
                    .map(AqlProperty::getValue)
                    .distinct()
                    .forEach(module -> {
                        log.debug("Triggering reindex of module '{}' in repo '{}'", module, repoKey);
                        PuppetWorkItem workItem = new PuppetWorkItem(repoKey, module);
                        // Through the proxy, so each module is queued rather than indexed inline.
                        aopPuppetService.calculatePuppetMetadataAsync(workItem);
                    });
        } else {
            log.debug("Ignoring request to calculate Puppet repo metadata for '{}': not a local repository", repoKey);
        }
    }

    private AqlEagerResult<AqlProperty> findPuppetPackagesInRepo(String repoKey) {
        // Returns property rows only: those keyed puppet.name on items in this repo, with key and
        // value filled in.
        AqlApiProperty query = AqlApiProperty.createWithEmptyResults()
                .filter(AqlApiProperty.and(
                        AqlApiProperty.item().repo().equal(repoKey),
                        AqlApiProperty.propertyResultFilter(AqlApiProperty.key().equal("puppet.name"))))
                .include(AqlApiProperty.key(), AqlApiProperty.value());
        return aqlService.executeQueryEager(query);
    }

    private PuppetService getAopEnabledPuppetService() {
        // Spring proxy of this service; only calls through it get the @Async queueing declared on
        // PuppetService.
        return ContextHelper.get().beanForType(PuppetService.class);
    }

    @Override
    public Modules fetchModules(RemoteRepo remoteRepo, String name, String moduleGroups, int limit, int offset) {
        String urlPath = "/v3/modules?query=";
        // The name follows 'query=' directly, e.g. name foo, groups base, limit 20, offset 40
        // gives '/v3/modules?query=foo&module_groups=base&limit=20&offset=40'.
        return fetchFromRemote(Modules.class, remoteRepo, urlPath, name, moduleGroups, limit, offset);
    }

    @Override
    public Modules fetchRootModules(RemoteRepo remoteRepo, String moduleGroups, int limit, int offset) {
        String urlPath = "/v3/modules?";
        // An empty name puts the first parameter straight after '?', e.g. limit 20 gives
        // '/v3/modules?limit=20'.
        return fetchFromRemote(Modules.class, remoteRepo, urlPath, "", moduleGroups, limit, offset);
    }

    @Override
    public Module fetchModule(RemoteRepo remoteRepo, String name) {
        String urlPath = "/v3/modules/";
        String moduleGroups = "";
        // Zero limit and offset and empty groups add no parameters, so the URL is the repo URL +
        // '/v3/modules/' + name.
        int limit = 0;
        int offset = 0;
        return fetchFromRemote(Module.class, remoteRepo, urlPath, name, moduleGroups, limit, offset);
    }

    @Override
    public Releases fetchReleases(RemoteRepo remoteRepo, String name, String moduleGroups, int limit, int offset) {
        String urlPath = "/v3/releases?module=";
        return fetchFromRemote(Releases.class, remoteRepo, urlPath, name, moduleGroups, limit, offset);
    }

    @Override
    public Releases fetchRootReleases(RemoteRepo remoteRepo, String moduleGroups, int limit, int offset) {
        String urlPath = "/v3/releases?";
        return fetchFromRemote(Releases.class, remoteRepo, urlPath, "", moduleGroups, limit, offset);
    }

    @Override
    public Release fetchRelease(RemoteRepo remoteRepo, String name) {
        String urlPath = "/v3/releases/";
        String moduleGroups = "";
        int limit = 0;
        int offset = 0;
        return fetchFromRemote(Release.class, remoteRepo, urlPath, name, moduleGroups, limit, offset);
    }

    /**
     * Retrieves data from a Puppet remote repository, performing HTTP GET to the Remote Repository
     * endpoint and parsing the response as the @resultType specified.
     *
     * @param resultType   Class type the response body is parsed into. Currently supported types are
     *                     {@link Modules}, {@link Module}, {@link Releases} and {@link Release}.
     * @param remoteRepo   Remote repository object, containing the configuration details as URL or Proxy to be used
     *                     to perform the @resultClass type object fetch.
     * @param urlPath      URL path of the endpoint.
     * @param name         Name of the specific module or release to be fetched. To be left empty for the rest of the
     *                     results.
     * @param moduleGroups String to retrieve only modules or releases from specific groups such as "base" or
     *                     "forge_modules". To be left empty for the rest of the results.
     * @param limit        Integer to retrieve a limited amount of results. To be left empty for the rest of the
     *                     results.
     * @param offset       Integer to discard the first @offset results. Used to move/navigate through
     *                     paginated results.
     * @param <T>          Type of resource/object to be fetched
     * @return Instance of T containing the results of the HTTP GET, or null if nothing could be fetched or parsed.
     */
    private <T> T fetchFromRemote(Class<T> resultType, RemoteRepo remoteRepo, String urlPath, String name,
                                  String moduleGroups, int limit, int offset) {
        T results;
        RemoteRepoDescriptor descriptor = remoteRepo.getDescriptor();
        // Drops one trailing slash, since every urlPath starts with '/'; e.g. '.../api/' +
        // '/v3/modules' becomes '.../api/v3/modules', not '//'.
        String repoUrl = descriptor.getUrl().replaceAll("/$", "");

        String url = buildPaginatedUri(repoUrl, urlPath, name, moduleGroups, limit, offset);
        // Encoding is applied once, to the fully assembled URL.
        String encodedUrl = HttpUtils.encodeQuery(url);
        // Offline repositories are never contacted; the caller gets null, as for a failed request.
        if (!remoteRepo.isOffline()) {
            String responseBody = getResponse(remoteRepo, encodedUrl);
            // getResponse returns an empty string for non-200 statuses and for any exception, so
            // an empty body is treated as a failed request.
            if (StringUtils.isEmpty(responseBody)) {
                log.warn("Remote repo {} did not return results for request: GET {}", remoteRepo.getKey(), encodedUrl);
                return null;
            }
            try {
                // A body that does not map onto resultType logs a warning and yields null.
                results = JacksonReader.bytesAsClass(responseBody.getBytes(Charsets.UTF_8), resultType);
            } catch (IOException e) {
                log.warn("Failed to parse remote repo {} data: {}", remoteRepo.getKey(), e.toString());
                log.debug("Failed to parse remote repo {} data from response for GET {}. body:\n{}", remoteRepo.getKey(), encodedUrl, responseBody, e);
                return null;
            }
        } else {
            log.info("Repository {} is offline", remoteRepo.getKey());
            return null;
        }
        return results;
    }

    private String getResponse(RemoteRepo remoteRepo, String url) {
        HttpGet get = new HttpGet(url);
        // remoteRepo must be an HttpRepo; otherwise the ClassCastException is caught below and an
        // empty string is returned.
        try (CloseableHttpResponse response = ((HttpRepo) remoteRepo).executeMethod(get)) {
            try {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    return IOUtils.toString(response.getEntity().getContent());
                } else {
                    log.debug("Response for request to GET {}: {}", url, statusCode);
                }
            } finally {
                // Runs for every status, including non-200, so the entity is fully read and the
                // connection released.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (Exception e) {
            log.error("Error trying to fetch from {}", url, e);
        }
        return StringUtils.EMPTY;
    }

    /**
     * Build paginated URI to be used on a HTTP GET.
     *
     * @param repoUrl      Remote repository URL, to be used as the base to build endpoint path.
     * @param urlPath      Specific endpoint path to be used for the GET request.
     * @param name         Name of the specific module or release to be fetched. To be left empty for the rest of the
     *                     results.
     * @param moduleGroups String to retrieve only modules or releases from specific groups such as "base" or
     *                     "forge_modules". To be left empty for the rest of the results.
     * @param limit        Integer to retrieve a limited amount of results. To be left empty for
     *                     the rest of the results.
     * @param offset       Integer to discard the first amount of results. Used to move/navigate through
     *                     paginated results.
     * @return String containing the constructed uri
     */
    private String buildPaginatedUri(String repoUrl, String urlPath, String name, String moduleGroups, int limit,
                                     int offset) {
        String moduleGroupsStr = "";
        String limitStr;
        String offsetStr;

        if (!StringUtils.isEmpty(moduleGroups)) {
            moduleGroupsStr = "&module_groups=" + moduleGroups;
        }

        // The limit gets a leading '&' only when a name or module groups precede it; otherwise it
        // follows '?' directly.
        if (StringUtils.isBlank(name) && moduleGroupsStr.isEmpty()) {
            // A limit or offset of 0 adds no parameter.
            limitStr = limit == 0 ? "" : "limit=" + str(limit);
        } else {
            limitStr = limit == 0 ? "" : "&limit=" + str(limit);
        }

        offsetStr = offset == 0 ? "" : "&offset=" + str(offset);

        // Parts are joined with no separator or escaping, so urlPath must end in '?', '=' or '/'
        // for the name to land in the right place.
        return String.join("", repoUrl, urlPath, name, moduleGroupsStr, limitStr, offsetStr);
    }

    private static String str(int value) {
        return String.valueOf(value);
    }
}
