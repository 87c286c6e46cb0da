// Stand-in for the server core: a local repository's configuration as the REST API reads and writes it (JSON).
package org.talleto.repo;

import java.util.List;

import org.talleto.descriptor.repo.RepoType;

/**
 * Holds a local repository's settings as plain fields with getters and setters. The no-argument
 * constructor keeps the field defaults, while the descriptor constructor copies each setting from
 * a LocalRepoDescriptor, turning enums into the strings the REST API uses and property sets into
 * their names. dockerApiVersion is never copied from the descriptor, so it stays "V2" with either
 * constructor.
 */
public class LocalRepositoryConfigurationImpl extends RepositoryConfigurationBase implements LocalRepositoryConfiguration {

    @IncludeTypeSpecific
    private String checksumPolicyType = "client-checksums";
    @IncludeTypeSpecific(packageType = {RepoType.Maven, RepoType.Generic})
    private boolean handleReleases = true;
    @IncludeTypeSpecific(packageType = {RepoType.Maven, RepoType.Generic})
    private boolean handleSnapshots = true;
    @IncludeTypeSpecific(packageType = {RepoType.Maven, RepoType.Generic})
    private int maxUniqueSnapshots;
    @IncludeTypeSpecific(packageType = RepoType.Docker)
    private int maxUniqueTags;
    @IncludeTypeSpecific(packageType = RepoType.Docker)
    private String dockerApiVersion = "V2";
    @IncludeTypeSpecific(packageType = RepoType.Docker)
    private boolean blockPushingSchema1;
    @IncludeTypeSpecific(packageType = {RepoType.Maven, RepoType.Generic})
    private String snapshotVersionBehavior = "unique";
    @IncludeTypeSpecific(packageType = {RepoType.Maven, RepoType.Generic})
    private boolean suppressPomConsistencyChecks;
    @IncludeTypeSpecific
    private boolean blackedOut;
    @IncludeTypeSpecific
    private List<String> propertySets;
    @IncludeTypeSpecific
    private boolean archiveBrowsingEnabled;
    @IncludeTypeSpecific
    private boolean xrayIndex;
    @IncludeTypeSpecific
    private boolean downloadRedirect;
    @IncludeTypeSpecific
    private boolean priorityResolution;
    @IncludeTypeSpecific(packageType = RepoType.YUM)
    private boolean calculateYumMetadata;
    @IncludeTypeSpecific(packageType = RepoType.YUM)
    private int yumRootDepth;
    @IncludeTypeSpecific(packageType = RepoType.YUM)
    private String yumGroupFileNames;
    @IncludeTypeSpecific(packageType = RepoType.YUM)
    private boolean enableFileListsIndexing;
    @IncludeTypeSpecific(packageType = RepoType.Debian)
    private boolean debianTrivialLayout;
    @IncludeTypeSpecific(packageType = RepoType.Debian)
    private List<String> optionalIndexCompressionFormats;

    public LocalRepositoryConfigurationImpl() {
        super("local");
    }

    public LocalRepositoryConfigurationImpl(org.talleto.descriptor.repo.LocalRepoDescriptor descriptor) {
        super(descriptor, "local");
        // Only the SERVER policy maps to "server-generated-checksums"; any other value, null
        // included, gives "client-checksums".
        checksumPolicyType = descriptor.getChecksumPolicyType() == org.talleto.descriptor.repo.LocalRepoChecksumPolicyType
                .SERVER ? "server-generated-checksums" : "client-checksums";
        handleReleases = descriptor.isHandleReleases();
        handleSnapshots = descriptor.isHandleSnapshots();
        maxUniqueSnapshots = descriptor.getMaxUniqueSnapshots();
        maxUniqueTags = descriptor.getMaxUniqueTags();
        blockPushingSchema1 = descriptor.isBlockPushingSchema1();
        // A null behaviour stays null and NONUNIQUE gives "non-unique"; any other constant gives
        // its name in lower case.
        snapshotVersionBehavior = descriptor.getSnapshotVersionBehavior() == null ? null
                : descriptor.getSnapshotVersionBehavior() == org.talleto.descriptor.repo.SnapshotVersionBehavior.NONUNIQUE
                ? "non-unique" : descriptor.getSnapshotVersionBehavior().name().toLowerCase();
        suppressPomConsistencyChecks = descriptor.isSuppressPomConsistencyChecks();
        blackedOut = descriptor.isBlackedOut();
        propertySets = new java.util.ArrayList<>();
        descriptor.getPropertySets().forEach(set -> propertySets.add(set.getName()));
        archiveBrowsingEnabled = descriptor.isArchiveBrowsingEnabled();
        xrayIndex = descriptor.isXrayIndex();
        // False when the descriptor has no redirect configuration; otherwise that configuration's
        // enabled flag.
        downloadRedirect = descriptor.getDownloadRedirectConfig() != null && descriptor.getDownloadRedirectConfig()
                .isEnabled();
        priorityResolution = descriptor.isPriorityResolution();
        calculateYumMetadata = descriptor.isCalculateYumMetadata();
        yumRootDepth = descriptor.getYumRootDepth();
        yumGroupFileNames = descriptor.getYumGroupFileNames();
        enableFileListsIndexing = descriptor.isEnableFileListsIndexing();
        debianTrivialLayout = descriptor.isDebianTrivialLayout();
        optionalIndexCompressionFormats = descriptor.getOptionalIndexCompressionFormats();
    }

    public String getChecksumPolicyType() {
        return checksumPolicyType;
    }

    public void setChecksumPolicyType(String checksumPolicyType) {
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

    public String getDockerApiVersion() {
        return dockerApiVersion;
    }

    public void setDockerApiVersion(String dockerApiVersion) {
        this.dockerApiVersion = dockerApiVersion;
    }

    public boolean isBlockPushingSchema1() {
        return blockPushingSchema1;
    }

    public void setBlockPushingSchema1(boolean blockPushingSchema1) {
        this.blockPushingSchema1 = blockPushingSchema1;
    }

    public String getSnapshotVersionBehavior() {
        return snapshotVersionBehavior;
    }

    public void setSnapshotVersionBehavior(String snapshotVersionBehavior) {
        this.snapshotVersionBehavior = snapshotVersionBehavior;
    }

    public boolean isSuppressPomConsistencyChecks() {
        return suppressPomConsistencyChecks;
    }

    public void setSuppressPomConsistencyChecks(boolean suppressPomConsistencyChecks) {
        this.suppressPomConsistencyChecks = suppressPomConsistencyChecks;
    }

    public boolean isBlackedOut() {
        return blackedOut;
    }

    public void setBlackedOut(boolean blackedOut) {
        this.blackedOut = blackedOut;
    }

    public List<String> getPropertySets() {
        return propertySets;
    }

    public void setPropertySets(List<String> propertySets) {
        this.propertySets = propertySets;
    }

    public boolean isArchiveBrowsingEnabled() {
        return archiveBrowsingEnabled;
    }

    public void setArchiveBrowsingEnabled(boolean archiveBrowsingEnabled) {
        this.archiveBrowsingEnabled = archiveBrowsingEnabled;
    }

    public boolean isXrayIndex() {
        return xrayIndex;
    }

    public void setXrayIndex(boolean xrayIndex) {
        this.xrayIndex = xrayIndex;
    }

    public boolean isDownloadRedirect() {
        return downloadRedirect;
    }

    public void setDownloadRedirect(boolean downloadRedirect) {
        this.downloadRedirect = downloadRedirect;
    }

    public boolean isPriorityResolution() {
        return priorityResolution;
    }

    public void setPriorityResolution(boolean priorityResolution) {
        this.priorityResolution = priorityResolution;
    }

    public boolean isCalculateYumMetadata() {
        return calculateYumMetadata;
    }

    public void setCalculateYumMetadata(boolean calculateYumMetadata) {
        this.calculateYumMetadata = calculateYumMetadata;
    }

    public int getYumRootDepth() {
        return yumRootDepth;
    }

    public void setYumRootDepth(int yumRootDepth) {
        this.yumRootDepth = yumRootDepth;
    }

    public String getYumGroupFileNames() {
        return yumGroupFileNames;
    }

    public void setYumGroupFileNames(String yumGroupFileNames) {
        this.yumGroupFileNames = yumGroupFileNames;
    }

    public boolean isEnableFileListsIndexing() {
        return enableFileListsIndexing;
    }

    public void setEnableFileListsIndexing(boolean enableFileListsIndexing) {
        this.enableFileListsIndexing = enableFileListsIndexing;
    }

    public boolean isDebianTrivialLayout() {
        return debianTrivialLayout;
    }

    public void setDebianTrivialLayout(boolean debianTrivialLayout) {
        this.debianTrivialLayout = debianTrivialLayout;
    }

    public List<String> getOptionalIndexCompressionFormats() {
        return optionalIndexCompressionFormats;
    }

    public void setOptionalIndexCompressionFormats(List<String> optionalIndexCompressionFormats) {
        this.optionalIndexCompressionFormats = optionalIndexCompressionFormats;
    }


}
