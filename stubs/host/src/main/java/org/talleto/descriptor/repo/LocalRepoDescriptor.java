// Stand-in for the server core: the configuration of a local (hosted) repository.
package org.talleto.descriptor.repo;

public class LocalRepoDescriptor extends RealRepoDescriptor {

    private boolean calculateYumMetadata;
    private int yumRootDepth;
    private String yumGroupFileNames = "";
    private boolean enableFileListsIndexing;

    @Override
    public boolean isLocal() {
        return true;
    }

    /**
     * Whether the yum metadata of the repository is calculated on every change of its RPMs.
     */
    public boolean isCalculateYumMetadata() {
        return calculateYumMetadata;
    }

    public void setCalculateYumMetadata(boolean calculateYumMetadata) {
        this.calculateYumMetadata = calculateYumMetadata;
    }

    /**
     * The depth of the folders that hold repodata (0: the repository root).
     */
    public int getYumRootDepth() {
        return yumRootDepth;
    }

    public void setYumRootDepth(int yumRootDepth) {
        this.yumRootDepth = yumRootDepth;
    }

    /**
     * The names of the yum group files (comma-separated), e.g. comps.xml.
     */
    public String getYumGroupFileNames() {
        return yumGroupFileNames;
    }

    public void setYumGroupFileNames(String yumGroupFileNames) {
        this.yumGroupFileNames = yumGroupFileNames;
    }

    /**
     * Whether filelists.xml is calculated too.
     */
    public boolean isEnableFileListsIndexing() {
        return enableFileListsIndexing;
    }

    public void setEnableFileListsIndexing(boolean enableFileListsIndexing) {
        this.enableFileListsIndexing = enableFileListsIndexing;
    }

    private boolean debianTrivialLayout;
    private java.util.List<String> optionalIndexCompressionFormats = new java.util.ArrayList<>();

    /**
     * A Debian local whose index lists every package under the repository root, without distributions and
     * components taken from the packages' properties.
     */
    public boolean isDebianTrivialLayout() {
        return debianTrivialLayout;
    }

    public void setDebianTrivialLayout(boolean debianTrivialLayout) {
        this.debianTrivialLayout = debianTrivialLayout;
    }

    /**
     * The compressions the Debian Packages index is also written in, besides gzip (e.g. bz2).
     */
    public java.util.List<String> getOptionalIndexCompressionFormats() {
        return optionalIndexCompressionFormats;
    }

    public void setOptionalIndexCompressionFormats(java.util.List<String> optionalIndexCompressionFormats) {
        this.optionalIndexCompressionFormats = optionalIndexCompressionFormats;
    }

    private LocalRepoChecksumPolicyType checksumPolicyType = LocalRepoChecksumPolicyType.CLIENT;
    private boolean handleReleases = true;
    private boolean handleSnapshots = true;
    private int maxUniqueSnapshots;
    private int maxUniqueTags;
    private boolean blockPushingSchema1;
    private SnapshotVersionBehavior snapshotVersionBehavior = SnapshotVersionBehavior.UNIQUE;
    private boolean suppressPomConsistencyChecks;
    private boolean archiveBrowsingEnabled;
    private DownloadRedirectRepoConfig downloadRedirectConfig;
    private Boolean priorityResolution;

    public LocalRepoChecksumPolicyType getChecksumPolicyType() {
        return checksumPolicyType;
    }

    public void setChecksumPolicyType(LocalRepoChecksumPolicyType checksumPolicyType) {
        this.checksumPolicyType = checksumPolicyType;
    }

    public boolean isHandleReleases() {
        return handleReleases;
    }

    public void setHandleReleases(boolean handleReleases) {
        this.handleReleases = handleReleases;
    }

    public boolean isHandleSnapshots() {
        return handleSnapshots;
    }

    public void setHandleSnapshots(boolean handleSnapshots) {
        this.handleSnapshots = handleSnapshots;
    }

    public int getMaxUniqueSnapshots() {
        return maxUniqueSnapshots;
    }

    public void setMaxUniqueSnapshots(int maxUniqueSnapshots) {
        this.maxUniqueSnapshots = maxUniqueSnapshots;
    }

    public int getMaxUniqueTags() {
        return maxUniqueTags;
    }

    public void setMaxUniqueTags(int maxUniqueTags) {
        this.maxUniqueTags = maxUniqueTags;
    }

    public boolean isBlockPushingSchema1() {
        return blockPushingSchema1;
    }

    public void setBlockPushingSchema1(boolean blockPushingSchema1) {
        this.blockPushingSchema1 = blockPushingSchema1;
    }

    public SnapshotVersionBehavior getSnapshotVersionBehavior() {
        return snapshotVersionBehavior;
    }

    public void setSnapshotVersionBehavior(SnapshotVersionBehavior snapshotVersionBehavior) {
        this.snapshotVersionBehavior = snapshotVersionBehavior;
    }

    public boolean isSuppressPomConsistencyChecks() {
        return suppressPomConsistencyChecks;
    }

    public void setSuppressPomConsistencyChecks(boolean suppressPomConsistencyChecks) {
        this.suppressPomConsistencyChecks = suppressPomConsistencyChecks;
    }

    public boolean isArchiveBrowsingEnabled() {
        return archiveBrowsingEnabled;
    }

    public void setArchiveBrowsingEnabled(boolean archiveBrowsingEnabled) {
        this.archiveBrowsingEnabled = archiveBrowsingEnabled;
    }

    public DownloadRedirectRepoConfig getDownloadRedirectConfig() {
        return downloadRedirectConfig;
    }

    public void setDownloadRedirectConfig(DownloadRedirectRepoConfig downloadRedirectConfig) {
        this.downloadRedirectConfig = downloadRedirectConfig;
    }

    /**
     * Until set, the setting (see the super class).
     */
    @Override
    public boolean isPriorityResolution() {
        return priorityResolution != null ? priorityResolution : super.isPriorityResolution();
    }

    public void setPriorityResolution(boolean priorityResolution) {
        this.priorityResolution = priorityResolution;
    }
}
