// Stand-in for the server core: the configuration of a remote (proxy) repository.
package org.talleto.descriptor.repo;

import org.talleto.descriptor.delegation.ContentSynchronisation;

/**
 * Holds a remote repository's URL, cache periods, offline and listing flags and per-format
 * settings, and answers isLocal false. The Bower, Helm, Composer, NuGet, CocoaPods and PyPI
 * getters give null until set, except that getPypiRepositorySuffix falls back to a fresh
 * PypiConfiguration's default.
 */
public class RemoteRepoDescriptor extends RealRepoDescriptor {

    private String url;
    private long retrievalCachePeriodSecs = 7200;
    private boolean offline;
    private BowerConfiguration bower;
    private VcsConfiguration vcs = new VcsConfiguration();
    private HelmConfiguration helm;
    private ComposerConfiguration composer;
    private NuGetConfiguration nuget;
    private CocoaPodsConfiguration cocoaPods;
    private PypiConfiguration pypi;
    private ContentSynchronisation contentSynchronisation = new ContentSynchronisation();
    private String localAddress;

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Whether what the remote fetches is kept in its cache (always, here).
     */
    public boolean isStoreArtifactsLocally() {
        // This is a fixed true with no setter in this stub, unlike the server core, where storing
        // fetched files locally is a configurable flag that defaults to true.
        return true;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public BowerConfiguration getBower() {
        return bower;
    }

    public void setBower(BowerConfiguration bower) {
        this.bower = bower;
    }

    public VcsConfiguration getVcs() {
        return vcs;
    }

    public void setVcs(VcsConfiguration vcs) {
        this.vcs = vcs;
    }

    public HelmConfiguration getHelm() {
        return helm;
    }

    public void setHelm(HelmConfiguration helm) {
        this.helm = helm;
    }

    public NuGetConfiguration getNuget() {
        return nuget;
    }

    public void setNuget(NuGetConfiguration nuget) {
        this.nuget = nuget;
    }

    public ComposerConfiguration getComposer() {
        return composer;
    }

    public void setComposer(ComposerConfiguration composer) {
        this.composer = composer;
    }

    public CocoaPodsConfiguration getCocoaPods() {
        return cocoaPods;
    }

    public void setCocoaPods(CocoaPodsConfiguration cocoaPods) {
        this.cocoaPods = cocoaPods;
    }

    public PypiConfiguration getPypi() {
        return pypi;
    }

    public void setPypi(PypiConfiguration pypi) {
        this.pypi = pypi;
    }

    /**
     * The path of the simple index at the PyPI registry ("simple" by default).
     */
    public String getPypiRepositorySuffix() {
        return pypi != null ? pypi.getRepositorySuffix() : new PypiConfiguration().getRepositorySuffix();
    }

    public ContentSynchronisation getContentSynchronisation() {
        return contentSynchronisation;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * How long a cached item that may expire is served from the cache before it is fetched again.
     */
    public long getRetrievalCachePeriodSecs() {
        return retrievalCachePeriodSecs;
    }

    public void setRetrievalCachePeriodSecs(long retrievalCachePeriodSecs) {
        this.retrievalCachePeriodSecs = retrievalCachePeriodSecs;
    }

    private long unusedArtifactsCleanupPeriodHours;
    private boolean shareConfiguration;
    private boolean listRemoteFolderItems = true;
    private long missedRetrievalCachePeriodSecs = 1800;
    private RepoLayout remoteRepoLayout;

    public void setContentSynchronisation(ContentSynchronisation contentSynchronisation) {
        this.contentSynchronisation = contentSynchronisation;
    }

    public long getUnusedArtifactsCleanupPeriodHours() {
        return unusedArtifactsCleanupPeriodHours;
    }

    public void setUnusedArtifactsCleanupPeriodHours(long unusedArtifactsCleanupPeriodHours) {
        this.unusedArtifactsCleanupPeriodHours = unusedArtifactsCleanupPeriodHours;
    }

    /**
     * Whether users who are not admins may read the whole configuration (passwords left out).
     */
    public boolean isShareConfiguration() {
        return shareConfiguration;
    }

    public void setShareConfiguration(boolean shareConfiguration) {
        this.shareConfiguration = shareConfiguration;
    }

    public boolean isListRemoteFolderItems() {
        return listRemoteFolderItems;
    }

    public void setListRemoteFolderItems(boolean listRemoteFolderItems) {
        this.listRemoteFolderItems = listRemoteFolderItems;
    }

    public long getMissedRetrievalCachePeriodSecs() {
        return missedRetrievalCachePeriodSecs;
    }

    public void setMissedRetrievalCachePeriodSecs(long missedRetrievalCachePeriodSecs) {
        this.missedRetrievalCachePeriodSecs = missedRetrievalCachePeriodSecs;
    }

    /**
     * The layout of the remote server's paths, when it differs from the repository's own.
     */
    public RepoLayout getRemoteRepoLayout() {
        return remoteRepoLayout;
    }

    public void setRemoteRepoLayout(RepoLayout remoteRepoLayout) {
        this.remoteRepoLayout = remoteRepoLayout;
    }
}
