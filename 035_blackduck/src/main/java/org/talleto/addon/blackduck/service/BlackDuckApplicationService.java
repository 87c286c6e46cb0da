package org.talleto.addon.blackduck.service;

import java.util.Collection;
import java.util.List;

import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.service.impl.BlackDuckApplicationInfo;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfo;
import org.talleto.addon.blackduck.service.impl.BlackDuckUpdateResult;
import org.talleto.api.governance.GovernanceRequestInfo;
import org.talleto.api.governance.GovernanceUpdateResult;
import org.talleto.spring.ReloadableBean;
import org.jalrenor.build.api.Build;

/**
 * Black Duck application operations used when processing builds and governance requests. It
 * extends ReloadableBean, so implementations are managed as reloadable beans. Every lookup or
 * update that talks to the provider signals failure through ComponentProviderException.
 * markApprovedArtifacts is the only method that declares no exception; it changes the given
 * request list in place.
 */
public interface BlackDuckApplicationService extends ReloadableBean {

    /**
     * Get application info by application name & version
     *
     * @param appName    Application name
     * @param appVersion Application version
     * @return Application info
     * @throws ComponentProviderException error fetching application info
     */
    public BlackDuckApplicationInfo getApplicationInfo(
            String appName, String appVersion) throws ComponentProviderException;

    /**
     * Updates a list of build related component approval requests for a
     * given application & version
     *
     * @param build    Build context data
     * @param requests Requests to update
     * @return A collection of update results
     * @throws ComponentProviderException error updating a request
     */
    public List<BlackDuckUpdateResult> updateRequests(
            Build build, List<BlackDuckRequestInfo> requests) throws ComponentProviderException;

    /**
     * Gets an application's aggregated approval status
     *
     * @param appName    Application name
     * @param appVersion Application version
     * @return The application's approval status
     * @throws ComponentProviderException error fetching application status
     */
    public String getApplicationApprovalStatus(String appName, String appVersion)
            throws ComponentProviderException;

    /**
     * Gets a list of request info objects that merges requests per component name (instead of per component release)
     *
     * @param appName          Application name
     * @param appVersion       Application version
     * @param requestInfos     Request infos to merge
     * @param ignoreUnapproved if true - returns only the approved requests
     * @return List of merge request infos
     * @throws ComponentProviderException error merging request infos
     */
    public List<BlackDuckRequestInfo> buildMergedRequestInfos(String appName,
            String appVersion, Collection<BlackDuckRequestInfo> requestInfos, boolean ignoreUnapproved)
            throws ComponentProviderException;

    /**
     * Marks the approval state of the given requests according to the given application info
     *
     * @param applicationInfo Application info
     * @param diffNode        Parsed diff node
     */
    public void markApprovedArtifacts(BlackDuckApplicationInfo applicationInfo,
            List<BlackDuckRequestInfo> diffNode);


    /**
     * Updates a list of governance component approval requests for a
     * given application & version
     *
     * @param build    Build
     * @param requests Requests to update
     * @return A collection of update results
     * @throws ComponentProviderException error updating a request
     */
    public List<GovernanceUpdateResult> updateGovernanceRequests(Build build, List<GovernanceRequestInfo> requests)
            throws ComponentProviderException;
}
