// Stand-in for the server core: the Git settings of a remote repository (which Git host it talks to, and for a
// custom host its archive download template), building the host's download paths.
package org.talleto.descriptor.repo;

import org.talleto.descriptor.repo.vcs.VcsGitProvider;

public class VcsGitConfiguration {

    private VcsGitProvider provider = VcsGitProvider.GITHUB;
    /**
     * The archive download template of the CUSTOM provider, with the placeholders {0}..{3} of VcsGitProvider.
     */
    private String downloadUrl;

    public VcsGitProvider getProvider() {
        return provider;
    }

    public void setProvider(VcsGitProvider provider) {
        this.provider = provider;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String buildRepositoryDownloadUrl(String userOrg, String repo, String ref, String ext) {
        String template = provider == VcsGitProvider.CUSTOM ? downloadUrl : provider.getRepositoryDownloadUrl();
        return fill(template, userOrg, repo, ref, ext);
    }

    public String buildResourceDownloadUrl(String userOrg, String repo, String filePath, String ref) {
        return fill(provider.getResourceDownloadUrl(), userOrg, repo, filePath, ref);
    }

    public String buildReleaseDownloadUrl(String userOrg, String repo, String release, String archiveKind) {
        return fill(provider.getReleaseDownloadUrl(), userOrg, repo, release, archiveKind);
    }

    private static String fill(String template, String... values) {
        if (template == null) {
            throw new IllegalStateException("No download URL template for this VCS provider");
        }
        String result = template;
        for (int i = 0; i < values.length; i++) {
            result = result.replace("{" + i + "}", values[i] == null ? "" : values[i]);
        }
        return result;
    }
}
