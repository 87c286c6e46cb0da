package org.talleto.addon.conan.common;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.repomd.conan.cache.ConanMetadataCache;
import org.jalrenor.repomd.conan.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.conan.common.ConanWorkContext;

/**
 * Work context for a conan request.
 */
public class ConanWorkContextImpl extends ArtifactoryWorkContext implements ConanWorkContext {
    /**
     * Built by ConanResource as the context URL plus "api/conan/<repoKey>", with no trailing
     * slash.
     */
    private final String baseUrl;
    private final ArtifactAttributesProvider attributesProvider;
    private final String contextPath;

    public ConanWorkContextImpl(@Nonnull String baseUrl) {
        this(baseUrl, null);
    }

    /**
     * @param contextPath the folder of the revisions index that the context works on
     */
    public ConanWorkContextImpl(@Nonnull String baseUrl, String contextPath) {
        this.baseUrl = baseUrl;
        this.contextPath = contextPath;
        // One attributes provider is created per context and reused for every call.
        this.attributesProvider = new ArtifactAttributesProviderImpl();
    }

    @Override
    @Nonnull
    public String getBaseURL() {
        return baseUrl;
    }

    @Override
    @Nonnull
    public ArtifactAttributesProvider getArtifactAttributesProvider() {
        return attributesProvider;
    }

    @Override
    public boolean isChecksumDeploySupported() {
        // Always true for Conan requests.
        return true;
    }

    /**
     * The package folders of the path "user/name/version/channel/{@literal *}/package/packageId" that exist, one a
     * recipe revision; the repository is the last element of the base URL.
     */
    @Override
    @Nonnull
    public List<String> getPackageRemovalPathCandidates(String packageRootWithAnyRRevPath) {
        String recipePath = StringUtils.substringBefore(packageRootWithAnyRRevPath, "/*/");
        String packagePath = StringUtils.substringAfter(packageRootWithAnyRRevPath, "/*/");
        String repoKey = StringUtils.substringAfterLast(baseUrl, "/");
        RepositoryService repositoryService = ContextHelper.get().beanForType(RepositoryService.class);
        return repositoryService.getChildrenNames(RepoPathFactory.create(repoKey, recipePath)).stream()
                .map(rRev -> String.join("/", recipePath, rRev, packagePath))
                .filter(path -> repositoryService.exists(RepoPathFactory.create(repoKey, path)))
                .collect(Collectors.toList());
    }

    @Override
    public ConanMetadataCache getConanMetadataCache() {
        // no metadata cache for REST requests
        return null;
    }

    /**
     * A revision's timestamp is written again by every upload into it (the last upload makes it the latest).
     */
    @Override
    public long overrideTimestampOlderThan() {
        return 0;
    }

    /**
     * The index folder given at construction; REST requests work on none.
     */
    @Override
    public String getContextPath() {
        return contextPath;
    }
}
