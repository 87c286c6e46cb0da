// Stand-in for the server core: the CocoaPods settings of a remote repository (where its Specs repository is and which
// Git host serves it).
package org.talleto.descriptor.repo;

public class CocoaPodsConfiguration {

    private String cocoaPodsSpecsRepoUrl = "https://github.com/CocoaPods/Specs";
    private VcsGitConfiguration specRepoProvider = new VcsGitConfiguration();

    public String getCocoaPodsSpecsRepoUrl() {
        return cocoaPodsSpecsRepoUrl;
    }

    public void setCocoaPodsSpecsRepoUrl(String cocoaPodsSpecsRepoUrl) {
        this.cocoaPodsSpecsRepoUrl = cocoaPodsSpecsRepoUrl;
    }

    public VcsGitConfiguration getSpecRepoProvider() {
        return specRepoProvider;
    }

    public void setSpecRepoProvider(VcsGitConfiguration specRepoProvider) {
        this.specRepoProvider = specRepoProvider;
    }
}
