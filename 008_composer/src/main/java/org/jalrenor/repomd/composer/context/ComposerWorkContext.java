/*
 * Work context for general Composer operations that need only the base URL.
 */
package org.jalrenor.repomd.composer.context;

import org.jalrenor.repomd.WorkContext;

public interface ComposerWorkContext extends WorkContext {

    String getBaseUrl();
}
