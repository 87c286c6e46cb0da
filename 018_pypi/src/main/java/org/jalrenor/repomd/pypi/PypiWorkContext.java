/*
 * Adds PyPI settings to the work context: an executor and flags, one choosing root-level metadata
 * during extraction.
 */
package org.jalrenor.repomd.pypi;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

/**
 * PyPI-specific work context.
 */
public interface PypiWorkContext extends WorkContext {
    ExecutorService getExecutorService();

    boolean isPreferMetadataOnRootDepth();

    boolean isPreferLatestVersionsInSearchResult();
}
