/*
 * Serves Bower client requests for a remote repository: package lookup, name registration, search,
 * and fetching git refs and archives. Most request methods first ask whether the remote repository
 * should delegate to its "-cache" repository; if so, a new local handler built over that cache key
 * serves the whole request. Otherwise git work goes through the VCS remote handler, and registry
 * queries go over HTTP to the configured Bower registry. Registry URLs are rewritten by a provider
 * chosen from the repository's git settings. Package-name-to-URL mappings live as properties on
 * the cache repository root: packageInfo reads them first and writes one after a registry hit, and
 * register writes one directly.
 */
package org.talleto.addon.bower.repo;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.bower.git.GitRefsMatcher;
import org.talleto.addon.bower.git.converter.BowerRemoteRepoProvider;
import org.talleto.addon.bower.helpers.BowerResolverUtil;
import org.talleto.addon.bower.repomd.BowerPackageWorkContext;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.common.utils.RemoteRepositoryUtils;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.repo.BowerConfiguration;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.md.Properties;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.HttpUtils;
import org.talleto.util.StreamUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;
import org.jalrenor.repomd.bower.rest.BowerRequestContext;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.jalrenor.repomd.bower.rest.handler.BowerRepoHandler;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rest api for bower
 *
 */
@Component
public class BowerRemoteRepoHandler implements BowerRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(BowerRemoteRepoHandler.class);
    /**
     * Prefix a converted URL must carry before it can be stored as a package mapping; it is
     * stripped before storage.
     */
    private static final String ART_URL_PROTOCOL = "art://";
    /**
     * Appended to a remote repository key to address its cache repository, e.g. "bower-remote"
     * becomes "bower-remote-cache".
     */
    private static final String CACHE_SUFFIX = "-cache";
    /**
     * Prefix of the mapping property names; the full name is "bower.pkg.<package name>".
     */
    private static final String BOWER_PACKAGE_STORAGE_KEY = "bower.pkg";

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private VcsRemoteHandler vcsRemoteHandler;

    @Autowired
    private AuthorizationService authorizationService;

    @Override
    public Response gitFetchPackage(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo, String version,
                                    BowerRequestContext context) {
        // The cast assumes the key resolves to an HttpRepo; any other repository type throws
        // ClassCastException here.
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            repo = createBowerRepoContext(httpRepo.getKey() + CACHE_SUFFIX);
            return new BowerLocalRepoHandler().gitFetchPackage(repo, gitOrg, gitRepo, version, context);
        }
        VcsGitConfiguration gitConfig = vcsRemoteHandler.getGitConfig(repo.getId());
        GitRefs gitRefs = vcsRemoteHandler.fetchGitRefs(repo.getId(), null, gitOrg, gitRepo, gitConfig.getProvider());
        // With no tags and version "*", the range becomes the master branch. When tags exist, "*"
        // goes to the matcher unchanged.
        String range = gitRefs.tags.isEmpty() && StringUtils.equals(version, "*") ? "master" : version;
        GitRef foundRef = GitRefsMatcher.match(gitRefs, range);
        if (foundRef == null) {
            // No matching ref gives a version-not-found response listing the available tag and
            // branch names.
            return BowerUtils.constructVerNotFoundResponse(version, gitRefs.tagsRefsStrings(), gitRefs.branchesRefsStrings());
        }
        // The matched ref's kind picks the download endpoint; both download a tar.gz archive and
        // pass an empty string for the path argument.
        Response response = foundRef.isBranch ?
                vcsRemoteHandler.downloadBranch(repo.getId(), null, null, gitOrg, gitRepo, foundRef.name, "", ArchiveType.TARGZ.value(), null) :
                vcsRemoteHandler.downloadTag(repo.getId(), gitOrg, gitRepo, foundRef.name, "", ArchiveType.TARGZ.value(), null);
        // The ETag check runs after the download call, so the archive is still requested even when
        // the answer becomes 304.
        if (isNotModified(response, context)) {
            return Response.status(304).build();
        }
        return response;
    }

    /**
     * Compares only the first If-None-Match value to the response ETag by exact string equality.
     * No header or a blank ETag gives false. For example, "abc" against "abc" matches, but "W/abc"
     * against "abc" does not.
     */
    private boolean isNotModified(Response response, BowerRequestContext context) {
        List<String> nonMatchHeaders = context.httpHeaders.getRequestHeader(HttpHeaders.IF_NONE_MATCH);
        if (nonMatchHeaders == null || nonMatchHeaders.isEmpty()) {
            return false;
        }
        String nonMatch = nonMatchHeaders.get(0);
        String etag = (String) response.getMetadata().getFirst(HttpHeaders.ETAG);
        if (StringUtils.isBlank(etag)) {
            return false;
        }
        return etag.equals(nonMatch);
    }

    @Override
    public Response gitRefs(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo) {
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        if (RemoteRepositoryUtils.shouldDelegateToCache(remoteRepo)) {
            repo = createBowerRepoContext(remoteRepo.getKey() + CACHE_SUFFIX);
            return new BowerLocalRepoHandler().gitRefs(repo, gitOrg, gitRepo);
        }
        VcsGitConfiguration gitConfig = vcsRemoteHandler.getGitConfig(repo.getId());
        GitRefs gitRefs = vcsRemoteHandler.fetchGitRefs(repo.getId(), null, gitOrg, gitRepo, gitConfig.getProvider());
        // Returns the refs as a stream built by constructOriginalRefsStream.
        return Response.ok().entity(gitRefs.constructOriginalRefsStream()).build();
    }


    /**
     * Goes straight to the VCS handler by repository id, with no cache-delegation check, and asks
     * for a tar.gz archive.
     */
    @Override
    public Response downloadTag(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String tagName) {
        return vcsRemoteHandler.downloadTag(repo.getId(), gitOrg, gitRepo, tagName, "", ArchiveType.TARGZ.value(), null);
    }

    /**
     * Like downloadTag, but for a branch; the nulls and the empty path are passed through as they
     * stand.
     */
    @Override
    public Response downloadBranch(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String branchName) {
        return vcsRemoteHandler.downloadBranch(repo.getId(), null, null, gitOrg, gitRepo, branchName, "", ArchiveType.TARGZ.value(), null);
    }

    @Override
    public Response packageInfo(Repo<BowerWorkContext> repo, String packageName) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            repo = createBowerRepoContext(httpRepo.getKey() + CACHE_SUFFIX);
            return new BowerLocalRepoHandler().packageInfo(repo, packageName);
        }
        // Root of the cache repository, which holds the package mapping properties read and
        // written below.
        RepoPath rootCacheRepoPath = RepoPathFactory.create(repo.getId() + CACHE_SUFFIX);

        // A mapping already stored for this name answers the request without any registry call.
        Response infoResponse = BowerResolverUtil.packageInfoFromProperties(rootCacheRepoPath, packageName);
        if (infoResponse != null) return infoResponse;

        // Builds "<registry url>/packages/<package name>" and encodes it before the GET.
        String url = Joiner.on("/").join(getRegistryUrl(repo), "packages", packageName);
        HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(url));
        // Try-with-resources closes the HTTP response on every path. Any status other than 200
        // falls through to the 404 below.
        try (CloseableHttpResponse response = httpRepo.executeMethod(getMethod)) {
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                InputStream stream = response.getEntity().getContent();
                BowerPackageInfo info = JacksonReader.streamAsClass(stream, BowerPackageInfo.class);

                // The provider comes from the repository's git configuration and rewrites the
                // registry's URL into this server's form before it is stored and returned.
                BowerRemoteRepoProvider bowerRemoteRepoProvider = BowerRemoteRepoProvider.create(((HttpRepoDescriptor)httpRepo.getDescriptor()).getVcs().getGit().getProvider());
                info.url = bowerRemoteRepoProvider.convertUrl(info.url);
                // System mode is on only around the property write. The finally block turns it off
                // even if the write throws, so it never carries over to later work on this
                // context. The write's boolean result is not used here.
                repo.getWorkContext().setSystem();
                try {
                    setPackageNameProperty(rootCacheRepoPath, packageName, info.url);
                } finally {
                    repo.getWorkContext().unsetSystem();
                }
                return Response.ok(info).type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        } catch (Exception e) {
            log.error("Error occurred while parsing the response of a remote bower package JSON query on '{}': {}", url, e.getMessage());
            log.debug("", e);
        }
        return Response.status(404).entity("Package not found").build();
    }

    @Override
    public Response register(Repo<BowerWorkContext> repo, String name, String url) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        HttpRepoDescriptor descriptor = (HttpRepoDescriptor) httpRepo.getDescriptor();
        BowerRemoteRepoProvider remoteProvider = BowerRemoteRepoProvider.create(descriptor.getVcs().getGit().getProvider());
        String artUrl = remoteProvider.convertUrl(url);

        if (!StringUtils.startsWith(artUrl, ART_URL_PROTOCOL)) {
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity("Unable to determine coordinates from url " + url).build();
        }
        RepoPath rootCacheRepoPath = RepoPathFactory.create(repo.getId() + CACHE_SUFFIX);
        // A false result is reported as a missing annotate permission, with status 404.
        if (!setPackageNameProperty(rootCacheRepoPath, name, artUrl)) {
            String message = String.format("The user: '%s' need to have annotate permission for this repository", authorizationService.currentUsername());
            log.error(message);
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity(message).build();
        }
        // A stored mapping answers 201 Created with no body.
        return Response.status(201).build();
    }

    private boolean setPackageNameProperty(RepoPath rootCacheRepoPath, String name, String url) {
                    if (StringUtils.startsWith(url, ART_URL_PROTOCOL)) {
            url = StringUtils.removeStart(url, ART_URL_PROTOCOL);
                        Property property = new Property(BOWER_PACKAGE_STORAGE_KEY + "." + name);
                            // Reads the current properties so the new entry is saved together with
                            // them.
                            Properties existingProperties = propertiesService.getProperties(rootCacheRepoPath);
                                    existingProperties.put(property.getName(), url);
            return propertiesService.setProperties(rootCacheRepoPath, existingProperties, true);
        }
        log.warn("URL '{}' doesn't start with {}", url, ART_URL_PROTOCOL);
                return true;
    }

    @Override
    public Response search(Repo<BowerWorkContext> repo, final String searchString) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            repo = createBowerRepoContext(httpRepo.getKey() + CACHE_SUFFIX);
            return new BowerLocalRepoHandler().search(repo, searchString);
        }
        HttpRepoDescriptor descriptor = (HttpRepoDescriptor) httpRepo.getDescriptor();
        // Starts empty so that the error path returns an empty set.
        Set<BowerPackageInfo> foundPackages = Sets.newHashSet();
        // Gives "<registry url>/packages/search/<search string>", with the search string added raw
        // before encodeQuery runs.
        String searchUrl = String.join("/", getRegistryUrl(repo), "packages/search/" + searchString);
        CloseableHttpResponse searchResponse = null;

        try {
            HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(searchUrl));
            // The status code is not looked at. Any body is parsed as a JSON set of package infos,
            // and a parse failure surfaces as the IOException handled below.
            searchResponse = httpRepo.executeMethod(getMethod);
            ObjectMapper objectMapper = new ObjectMapper();
            // Results go into a Set, so entries that BowerPackageInfo's equality treats as equal
            // collapse into one.
            foundPackages = objectMapper.readValue(searchResponse.getEntity().getContent(), new TypeReference<Set<BowerPackageInfo>>(){});

            BowerRemoteRepoProvider remoteProvider = BowerRemoteRepoProvider.create(descriptor.getVcs().getGit().getProvider());
            // Each result's URL is rewritten in place by the same provider that packageInfo uses.
            for (BowerPackageInfo packageInfo : foundPackages) {
                packageInfo.url = remoteProvider.convertUrl(packageInfo.url);
            }

            return Response.ok(foundPackages).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (IOException e) {
            log.error("Error occurred while parsing the response of a remote bower package JSON query on '{}': {}", searchUrl, e.getMessage());
            log.debug("", e);
        } finally {
            StreamUtils.close(searchResponse);
        }
        return Response.ok().entity(foundPackages).build(); // in case of some error return empty array
    }

    @Override
    public Response download(Repo<BowerWorkContext> repo, String filename, BowerRequestContext context) {
        return null;
    }

    /**
     * Falls back to a default BowerConfiguration when the descriptor has none, so its default
     * registry URL is returned.
     */
    private String getRegistryUrl(Repo<BowerWorkContext> repo) {
        BowerConfiguration bowerConfig = repoService.remoteRepoDescriptorByKey(repo.getId()).getBower();
        if (bowerConfig == null){
            bowerConfig = new BowerConfiguration();
        }
        return bowerConfig.getBowerRegistryUrl();
    }

    /**
     * Wraps a Bower work context rooted at the given key into a repository object. The delegation
     * paths call it with "<key>-cache".
     */
    private Repo<BowerWorkContext> createBowerRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        BowerPackageWorkContext bowerPackageWorkContext = new BowerPackageWorkContext(repoPath);
        return new ArtifactoryService((bowerPackageWorkContext), repoKey);
    }
}
