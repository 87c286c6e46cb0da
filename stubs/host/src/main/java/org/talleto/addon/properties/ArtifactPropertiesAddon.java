// Stand-in for the server core: the artifact properties add-on interface, as far as the other add-ons call it.
package org.talleto.addon.properties;

import org.talleto.addon.Addon;
import org.talleto.repo.RepoPath;

public interface ArtifactPropertiesAddon extends Addon {

    /**
     * Gives the file (or each file under the folder) a "sha256" property with the SHA-256 of its content.
     */
    void addPropertySha256RecursivelyMultiple(RepoPath repoPath);
}
