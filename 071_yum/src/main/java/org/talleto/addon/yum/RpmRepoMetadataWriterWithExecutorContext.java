/*
 * Extends the RPM metadata writer context with a fixed thread pool of its own and decides from the
 * repository descriptor whether file lists are calculated. Callers get only a wrapper
 * ExecutorService. Its execute method captures the submitting thread's Spring Security
 * authentication and storage context and hands them to ArtifactoryRunnable with each task. Every
 * lifecycle call on the wrapper goes to the inner pool. That pool is created per instance and
 * keeps its threads until shutdown is called through the wrapper.
 */
package org.talleto.addon.yum;

import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.talleto.concurrent.ArtifactoryRunnable;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.storage.spring.ArtifactoryStorageContext;
import org.talleto.storage.spring.StorageContextHelper;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class RpmRepoMetadataWriterWithExecutorContext extends RpmRepoMetadataWriterContext {

    /**
     * The real pool, reachable from outside only through rpmThreadPullExecutor.
     */
    private final ExecutorService executor;
    private RpmThreadPullExecutor rpmThreadPullExecutor;
    private static final int MIN_NUM_OF_THREADS = 2;
    /**
     * Computed once at class load and shared by every instance.
     */
    private static final int DEFAULT_CONCURRENCY_LEVEL = getThreadsForPool();
    private RepoDescriptor repoDescriptor;

    public RpmRepoMetadataWriterWithExecutorContext(Path repoDir, @Nullable String gpgKeyID,
                                                    @Nullable String gpgPassphrase, @Nullable RepoDescriptor repoDescriptor) {
        super(repoDir, gpgKeyID, gpgPassphrase);
        this.executor = Executors.newFixedThreadPool(DEFAULT_CONCURRENCY_LEVEL);
        this.rpmThreadPullExecutor = new RpmThreadPullExecutor();
        this.repoDescriptor = repoDescriptor;
    }

    @Override
    public boolean isCalculateFileList() {
        // True for a null or non-local descriptor; only a LocalRepoDescriptor can turn file-list
        // calculation off.
        boolean isCalculateFileList = true;
        if (repoDescriptor instanceof LocalRepoDescriptor) {
            LocalRepoDescriptor hostingLocalRepo = (LocalRepoDescriptor) repoDescriptor;
            isCalculateFileList = hostingLocalRepo.isEnableFileListsIndexing();
        }
        return isCalculateFileList;
    }

    private static int getThreadsForPool() {
        int coresCount = Runtime.getRuntime().availableProcessors();
        // Keeps one core free when there are more than two, and never goes below two threads: 8
        // cores give 7, while 3, 2 or 1 cores give 2.
        return coresCount > MIN_NUM_OF_THREADS ? coresCount - 1 : MIN_NUM_OF_THREADS;
    }


    /**
     * AbstractExecutorService routes submit, invokeAll and invokeAny through execute, so tasks
     * sent in any of those ways are also wrapped.
     */
    public ExecutorService getExecutorService() {
        return rpmThreadPullExecutor;
    }

    private class RpmThreadPullExecutor extends AbstractExecutorService {

        @Override
        public void shutdown() {
            // The guard makes a repeated shutdown call a no-op.
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
        }

        @Override
        public List<Runnable> shutdownNow() {
            // Once the pool has terminated, an empty list is returned instead of calling
            // shutdownNow again.
            if (!executor.isTerminated()) {
                return executor.shutdownNow();
            }
            return Lists.newArrayList();
        }

        @Override
        public boolean isShutdown() {
            return executor.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return executor.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return executor.awaitTermination(timeout, unit);
        }

        @Override
        public void execute(Runnable task) {
            // Read on the caller's thread at submit time, because SecurityContextHolder is
            // thread-local by default and a pool thread would not hold the submitter's
            // authentication.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            ArtifactoryStorageContext storageContext = StorageContextHelper.get();
            // The wrapped task carries both captured values to whichever pool thread runs it.
            task = new ArtifactoryRunnable(task, storageContext, authentication);
            executor.execute(task);
        }
    }
}
