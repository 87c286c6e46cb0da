/*
 * Work context for opkg repositories: the dpkg work context plus a provider of artifact
 * attributes.
 */
package org.jalrenor.repomd.opkg;

import org.jalrenor.repomd.dpkg.DpkgArtifactAttributesProvider;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;

public interface OpkgRepoWorkContext extends DpkgWorkContext {
    DpkgArtifactAttributesProvider getArtifactAttributesProvider();
}
