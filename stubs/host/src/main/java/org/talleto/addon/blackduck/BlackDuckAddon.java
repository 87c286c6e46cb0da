// Stand-in for the server core: the governance (Code Center) add-on interface: licences and vulnerabilities of artifacts, checks of published builds, requests of their application, the connection test.
package org.talleto.addon.blackduck;

import java.util.Collection;
import java.util.Set;

import org.talleto.addon.Addon;
import org.talleto.api.governance.BlackDuckApplicationInfo;
import org.talleto.api.governance.GovernanceRequestInfo;
import org.talleto.api.rest.compliance.FileComplianceInfo;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.repo.RepoPath;
import org.jalrenor.build.api.Build;

/**
 * The governance add-on (Code Center): licences and vulnerabilities of artifacts, the checks of a published build,
 * the requests of its application, and the connection to the server.
 */
public interface BlackDuckAddon extends Addon {

    Set<String> getPathLicensesFromProperties(RepoPath repoPath);

    FileComplianceInfo getExternalInfoFromMetadata(RepoPath repoPath);

    void performBlackDuckOnBuildArtifacts(Build build);

    void testConnection(BlackDuckSettingsDescriptor blackDuckSettingsDescriptor) throws Exception;

    ExternalComponentInfo getBlackduckInfo(RepoPath repoPath);

    boolean queryCodeCenterForPath(RepoPath path);

    String getComponentExternalIdFromProperty(RepoPath repoPath);

    String getComponentIdFromProperty(RepoPath repoPath);

    void clearComponentIdProperty(RepoPath repoPath);

    void setComponentExternalIdProperty(RepoPath repoPath, String updatedComponentId);

    boolean isEnableIntegration();

    Collection<GovernanceRequestInfo> getGovernanceRequestInfos(Build build, String appName, String appVersion,
            Set<String> scopes);

    BlackDuckApplicationInfo blackDuckApplicationInfo(String appInfo, String versionInfo);

    String getLicenseUrl(String license);

    String updateRequest(Build build, GovernanceRequestInfo requestInfo);
}
