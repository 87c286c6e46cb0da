// Stand-in for the server core: the governance add-on without a licence (no integration, nothing known of artifacts or builds).
package org.talleto.addon.blackduck;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.talleto.api.governance.BlackDuckApplicationInfo;
import org.talleto.api.governance.GovernanceRequestInfo;
import org.talleto.api.rest.compliance.FileComplianceInfo;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.repo.RepoPath;
import org.jalrenor.build.api.Build;

/**
 * The core's governance add-on without a licence: no integration, nothing known of any artifact or build.
 */
public class BlackDuckAddonDefault implements BlackDuckAddon {

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public Set<String> getPathLicensesFromProperties(RepoPath repoPath) {
        return Collections.emptySet();
    }

    @Override
    public FileComplianceInfo getExternalInfoFromMetadata(RepoPath repoPath) {
        return null;
    }

    @Override
    public void performBlackDuckOnBuildArtifacts(Build build) {
    }

    @Override
    public void testConnection(BlackDuckSettingsDescriptor blackDuckSettingsDescriptor) throws Exception {
        throw new UnsupportedOperationException("The governance add-on is not licensed");
    }

    @Override
    public ExternalComponentInfo getBlackduckInfo(RepoPath repoPath) {
        return null;
    }

    @Override
    public boolean queryCodeCenterForPath(RepoPath path) {
        return false;
    }

    @Override
    public String getComponentExternalIdFromProperty(RepoPath repoPath) {
        return null;
    }

    @Override
    public String getComponentIdFromProperty(RepoPath repoPath) {
        return null;
    }

    @Override
    public void clearComponentIdProperty(RepoPath repoPath) {
    }

    @Override
    public void setComponentExternalIdProperty(RepoPath repoPath, String updatedComponentId) {
    }

    @Override
    public boolean isEnableIntegration() {
        return false;
    }

    @Override
    public Collection<GovernanceRequestInfo> getGovernanceRequestInfos(Build build, String appName,
            String appVersion, Set<String> scopes) {
        return Collections.emptyList();
    }

    @Override
    public BlackDuckApplicationInfo blackDuckApplicationInfo(String appInfo, String versionInfo) {
        return new BlackDuckApplicationInfo();
    }

    @Override
    public String getLicenseUrl(String license) {
        return "";
    }

    @Override
    public String updateRequest(Build build, GovernanceRequestInfo requestInfo) {
        return null;
    }
}
