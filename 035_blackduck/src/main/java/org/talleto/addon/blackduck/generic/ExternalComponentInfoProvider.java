package org.talleto.addon.blackduck.generic;

import javax.annotation.Nullable;

import org.talleto.addon.blackduck.generic.model.ExternalComponentInfo;
import org.talleto.repo.RepoPath;

/**
 * Looks up how an Artifactory item appears in an external component system. A null result means no
 * component information was found.
 */
public interface ExternalComponentInfoProvider {
    /**
     * Get external component information as it appears in the provider system
     *
     * @param path Artifact item path in Artifactory
     * @return A component info
     * @throws ComponentProviderException Thrown when a provider error occurred during flow
     */
    public @Nullable ExternalComponentInfo getExternalComponentInfo(RepoPath path) throws ComponentProviderException;
}
