/*
 * Supplies the Bower metadata work context for one repository path, reusing the common package
 * context and handing out an executor backed by the shared cached thread pool bean.
 */
package org.talleto.addon.bower.repomd;

import java.util.concurrent.ExecutorService;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.bower.BowerWorkContext;

public class BowerPackageWorkContext extends PackageWorkContext implements BowerWorkContext {

    public BowerPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
    }

    @Override
    public ExecutorService getExecutorService() {
        // Each call builds a new DummyExecutorService around the CachedThreadPoolTaskExecutor
        // bean, looked up from the internal context at the time of the call.
        return new DummyExecutorService(InternalContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class));
    }
}
