package org.jalrenor.repomd.cran;

import org.jalrenor.repomd.WorkContext;

/**
 * WorkContext for CRAN
 */
public interface CranWorkContext extends WorkContext {
}
