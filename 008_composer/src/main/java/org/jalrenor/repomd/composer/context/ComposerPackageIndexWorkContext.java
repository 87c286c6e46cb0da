/*
 * Work context for indexing one package, carrying its name and the base URL.
 */
package org.jalrenor.repomd.composer.context;

import org.jalrenor.repomd.WorkContext;

public interface ComposerPackageIndexWorkContext extends WorkContext {

    String packageName();

    String getBaseUrl();
}
