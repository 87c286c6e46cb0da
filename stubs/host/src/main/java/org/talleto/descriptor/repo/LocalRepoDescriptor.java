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
}
