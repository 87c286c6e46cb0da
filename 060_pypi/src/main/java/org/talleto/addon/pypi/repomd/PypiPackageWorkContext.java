/*
 * Supplies PyPI metadata work for one package repo path with an executor and two search switches
 * read from system constants.
 */
package org.talleto.addon.pypi.repomd;

import java.util.concurrent.ExecutorService;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.pypi.PypiWorkContext;

/**
 * PyPI work context for a package repo path.
 */
public class PypiPackageWorkContext extends PackageWorkContext implements PypiWorkContext {
    /**
     * @param repoPath Repo path of the package
     */
    public PypiPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
    }

    /**
     * Every call builds a new DummyExecutorService over the CachedThreadPoolTaskExecutor bean
     * looked up from the context; nothing is kept here.
     */
    public ExecutorService getExecutorService() {
        return new DummyExecutorService(
                InternalContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class));
    }

    public boolean isPreferMetadataOnRootDepth() {
        // Read from the constant on each call rather than cached in this context.
        return ConstantValues.pypiPreferMetadataFilesOnRootDepth.getBoolean();
    }

    public boolean isPreferLatestVersionsInSearchResult() {
        // Also read on each call; it decides whether search results prefer the latest versions.
        return ConstantValues.pypiPreferLatestVersionSearch.getBoolean();
    }
}
