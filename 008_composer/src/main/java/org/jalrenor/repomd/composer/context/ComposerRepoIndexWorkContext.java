/*
 * Work context for indexing a whole repository, carrying only the base URL.
 */
package org.jalrenor.repomd.composer.context;

import org.jalrenor.repomd.WorkContext;

public interface ComposerRepoIndexWorkContext extends WorkContext {

    String getBaseUrl();
}
