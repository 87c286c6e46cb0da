package org.jalrenor.repomd.go;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

public interface GoWorkContext extends WorkContext {

    ExecutorService getExecutorService();

    /**
     * By default, this is disabled and could be turned on by overriding this method.
     * @return Whether to try and fallback to another Go repo path if the original path failed
     */
    default boolean allowPathFallback() {
        return false;
    }
    /**
     * By default, this is disabled and could be turned on by overriding this method.
     * @return Whether to support the use of the @latest endpoint request
     */
    default boolean supportLatest() {
        return false;
    }
}
