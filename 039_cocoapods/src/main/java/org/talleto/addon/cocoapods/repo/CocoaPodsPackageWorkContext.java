/*
 * Supplies the CocoaPods metadata work with its settings for one repository, taken from the repo
 * path held by the superclass. It gives the executor to run tasks on and the folder that holds the
 * spec index. It also writes the license properties found for a pod back onto that pod's path.
 */
package org.talleto.addon.cocoapods.repo;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.addon.license.LicensesAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.cocoapods.CocoaPodsWorkContext;

public class CocoaPodsPackageWorkContext extends PackageWorkContext implements CocoaPodsWorkContext {

    public CocoaPodsPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
    }

    @Override
    public ExecutorService getExecutorService() {
        // Each call builds a new DummyExecutorService around the shared
        // CachedThreadPoolTaskExecutor bean taken from the Spring context.
        return new DummyExecutorService(InternalContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class));
    }

    @Override
    public String getIndexPath() {
        // ".specs" is also the top folder that the local interceptor skips.
        return ".specs";
    }

    @Override
    public void setLicensesOnPath(String path, List<String> licenses) {
        // Null and empty lists are both skipped, so no properties are written.
        if (CollectionUtils.isNotEmpty(licenses)) {
            // The pod path is resolved in the same repository as this context, e.g. key
            // "pods-local" with "a/b.tar.gz".
            RepoPath podPath = RepoPathFactory.create(repoPath.getRepoKey(), path);
            ContextHelper.get().beanForType(AddonsManager.class)
                    .addonByType(LicensesAddon.class)
                    .setLicensePropsOnPath(podPath, licenses.toArray(new String[licenses.size()]));
        }
    }
}
