// Stand-in for the server core: the repository that keeps the support bundles (a local of package type support).
package org.talleto.descriptor.repo;

public class SupportBundleRepoDescriptor extends LocalRepoDescriptor {
    public static final String SUPPORT_BUNDLE_REPO_NAME = "support-bundles";
}
