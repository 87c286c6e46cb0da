/*
 * Carries the per-request settings a Go package operation needs: the repository path given to the
 * parent context, the servlet request, an optional list of allowed import prefixes, and two flags
 * read from ConstantValues when the object is built. The three constructors chain, each adding one
 * more value. An instance built without a request or a prefix list leaves those fields null.
 */
package org.talleto.addon.go.repomd;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.go.GoWorkContext;

public class GoPackageWorkContext extends PackageWorkContext implements GoWorkContext {

    private List<String> allowedImportPrefixes = null;
    /**
     * Both flags are read once for each instance, so a later change to the constant only affects
     * contexts created after it.
     */
    private boolean allowPathFallback = ConstantValues.goAllowPathFallback.getBoolean();
    private final boolean supportLatest = ConstantValues.goLatestVersionSupport.getBoolean();
    private HttpServletRequest request;

    public GoPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
    }

    public GoPackageWorkContext(RepoPath repoPath, HttpServletRequest request) {
        this(repoPath);
        this.request = request;
    }

    public GoPackageWorkContext(RepoPath repoPath, HttpServletRequest request, List<String> allowedImportPrefixes) {
        this(repoPath, request);
        this.allowedImportPrefixes = allowedImportPrefixes;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public ExecutorService getExecutorService() {
        // Builds a new wrapper on every call, around the CachedThreadPoolTaskExecutor bean looked
        // up from the Spring context.
        return new DummyExecutorService(InternalContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class));
    }

    @Nullable
    @Override
    public List<String> getAllowedImportPrefixes() {
        return allowedImportPrefixes;
    }

    @Override
    public boolean allowPathFallback() {
        return allowPathFallback;
    }

    @Override
    public boolean supportLatest() {
        return supportLatest;
    }
}
