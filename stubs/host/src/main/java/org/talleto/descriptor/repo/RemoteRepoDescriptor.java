// Stand-in for the server core: the configuration of a remote (proxy) repository.
package org.talleto.descriptor.repo;

public class RemoteRepoDescriptor extends RealRepoDescriptor {

    private String url;
    private long retrievalCachePeriodSecs = 7200;
    private boolean offline;
    private BowerConfiguration bower;
    private VcsConfiguration vcs = new VcsConfiguration();
    private HelmConfiguration helm;
    private ComposerConfiguration composer;
    private CocoaPodsConfiguration cocoaPods;
    private PypiConfiguration pypi;
    private ContentSynchronisation contentSynchronisation = new ContentSynchronisation();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
}
