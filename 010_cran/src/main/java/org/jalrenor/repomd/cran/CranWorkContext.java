package org.jalrenor.repomd.cran;

import org.jalrenor.repomd.WorkContext;

/**
 * WorkContext for CRAN
 */
public interface CranWorkContext extends WorkContext {

    /**
     * The repository path the work is about (a package, or the PACKAGES file of a folder).
     */
    String getContextPath();
}
