// Stand-in for the server core: a remote repository's configuration as the REST API reads and writes it (JSON).
package org.talleto.repo;

import java.util.List;

import org.talleto.descriptor.repo.RepoType;

public class HttpRepositoryConfigurationImpl extends RepositoryConfigurationBase {

    @IncludeTypeSpecific
    private String url;
    @IncludeTypeSpecific
    private String username;
    @IncludeTypeSpecific
    private String password;
    @IncludeTypeSpecific
    private String proxy;
    @IncludeTypeSpecific
    private String localAddress;
    @IncludeTypeSpecific
    private boolean offline;
    @IncludeTypeSpecific
    private boolean blackedOut;
    @IncludeTypeSpecific
    private long retrievalCachePeriodSecs = 7200;
    @IncludeTypeSpecific
    private long missedRetrievalCachePeriodSecs = 1800;
    @IncludeTypeSpecific
    private int unusedArtifactsCleanupPeriodHours;
    @IncludeTypeSpecific
    private boolean shareConfiguration;
    @IncludeTypeSpecific
    private boolean listRemoteFolderItems = true;
    @IncludeTypeSpecific
    private boolean storeArtifactsLocally = true;
    @IncludeTypeSpecific
    private boolean xrayIndex;
    @IncludeTypeSpecific
    private org.talleto.descriptor.delegation.ContentSynchronisation contentSynchronisation;

    public HttpRepositoryConfigurationImpl() {
        super("remote");
    }

    public HttpRepositoryConfigurationImpl(org.talleto.descriptor.repo.HttpRepoDescriptor descriptor) {
        super(descriptor, "remote");
        url = descriptor.getUrl();
        username = descriptor.getUsername();
        password = descriptor.getPassword();
        proxy = descriptor.getProxy() == null ? null : descriptor.getProxy().getKey();
        localAddress = descriptor.getLocalAddress();
        offline = descriptor.isOffline();
        blackedOut = descriptor.isBlackedOut();
        retrievalCachePeriodSecs = descriptor.getRetrievalCachePeriodSecs();
        missedRetrievalCachePeriodSecs = descriptor.getMissedRetrievalCachePeriodSecs();
        unusedArtifactsCleanupPeriodHours = (int) descriptor.getUnusedArtifactsCleanupPeriodHours();
        shareConfiguration = descriptor.isShareConfiguration();
        listRemoteFolderItems = descriptor.isListRemoteFolderItems();
        storeArtifactsLocally = descriptor.isStoreArtifactsLocally();
        xrayIndex = descriptor.isXrayIndex();
        contentSynchronisation = descriptor.getContentSynchronisation();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isBlackedOut() {
        return blackedOut;
    }

    public void setBlackedOut(boolean blackedOut) {
        this.blackedOut = blackedOut;
    }

    public long getRetrievalCachePeriodSecs() {
        return retrievalCachePeriodSecs;
    }

    public void setRetrievalCachePeriodSecs(long retrievalCachePeriodSecs) {
        this.retrievalCachePeriodSecs = retrievalCachePeriodSecs;
    }

    public long getMissedRetrievalCachePeriodSecs() {
        return missedRetrievalCachePeriodSecs;
    }

    public void setMissedRetrievalCachePeriodSecs(long missedRetrievalCachePeriodSecs) {
        this.missedRetrievalCachePeriodSecs = missedRetrievalCachePeriodSecs;
    }

    public int getUnusedArtifactsCleanupPeriodHours() {
        return unusedArtifactsCleanupPeriodHours;
    }

    public void setUnusedArtifactsCleanupPeriodHours(int unusedArtifactsCleanupPeriodHours) {
        this.unusedArtifactsCleanupPeriodHours = unusedArtifactsCleanupPeriodHours;
    }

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

    public boolean isStoreArtifactsLocally() {
        return storeArtifactsLocally;
    }

    public void setStoreArtifactsLocally(boolean storeArtifactsLocally) {
        this.storeArtifactsLocally = storeArtifactsLocally;
    }

    public boolean isXrayIndex() {
        return xrayIndex;
    }

    public void setXrayIndex(boolean xrayIndex) {
        this.xrayIndex = xrayIndex;
    }

    public org.talleto.descriptor.delegation.ContentSynchronisation getContentSynchronisation() {
        return contentSynchronisation;
    }

    public void setContentSynchronisation(org.talleto.descriptor.delegation.ContentSynchronisation contentSynchronisation) {
        this.contentSynchronisation = contentSynchronisation;
    }


}
