package org.talleto.addon.blackduck.service;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;

import java.util.List;

import javax.annotation.Nullable;

import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.ExternalComponentInfoProvider;
import org.talleto.addon.blackduck.generic.model.ExternalComponentInfo;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.repo.RepoPath;

public interface BlackDuckService extends ExternalComponentInfoProvider {

    /**
     * Gets the catalog component ID property by repo path, and looks up the component by that ID
     *
     * @param path Path to lookup property in
     * @return A component returned from BD
     * @throws ComponentProviderException Thrown when a error occurred when retrieving the catalog component according to the property that was found
     */
    public Component getComponentFromIdByProperty(RepoPath path) throws ComponentProviderException;

    /**
     * Get external component information as it appears in the provider system
     *
     * @param path Artifact item path in Artifactory
     * @return External component information
     * @throws ComponentProviderException Thrown when a provider error occurred during flow
     */
    @Override
    @Nullable
    public ExternalComponentInfo getExternalComponentInfo(RepoPath path)
            throws ComponentProviderException;


    /**
     * Get a list of external component vulnerabilities (CVEs) by external component ID
     *
     * @param externalId ID as it appears in the provider system
     * @param repoPath   Artifact item path in Artifactory
     * @return a list of vulnerabilities
     * @throws ComponentProviderException Thrown when a provider error occurred during flow
     */
    public List<ExternalComponentVulnerability> getExternalComponentVulnerabilities(String externalId, RepoPath repoPath)
            throws ComponentProviderException;
}
