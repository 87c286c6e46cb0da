/*
 * Reconciles the component requests an application holds on the remote catalog server with the
 * components a build reports, and then pushes corrections back to the server.
 * buildMergedRequestInfos fetches the application's requests and pairs them with build requests by
 * component id. Leftovers are labelled Missing, Duplicate or Stale, and vulnerabilities can
 * optionally be filled in. updateRequests and updateGovernanceRequests take such labelled lists
 * and, for each status, create a request, flip its in-use flag or skip it, then submit every newly
 * created request in one batch call. Per-request remote work fans out through executeAll, which
 * uses a lazily created shared pool bound to the caller's security and application context.
 */
package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.application.data.Application;
import com.blackducksoftware.sdk.codecenter.application.data.ApplicationNameVersionToken;
import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionToken;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.blackducksoftware.sdk.codecenter.integration.data.ExternalIdResolutionRequest;
import com.blackducksoftware.sdk.codecenter.request.data.ComponentUsageEnum;
import com.blackducksoftware.sdk.codecenter.request.data.RequestApplicationComponentOrIdToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestApplicationComponentToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestCreate;
import com.blackducksoftware.sdk.codecenter.request.data.RequestIdToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestSummary;
import com.blackducksoftware.sdk.codecenter.request.data.RequestUpdate;
import com.blackducksoftware.sdk.codecenter.user.data.User;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.model.ComponentCoordinates;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.addon.blackduck.service.BlackDuckApplicationService;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.governance.GovernanceRequestInfo;
import org.talleto.api.governance.GovernanceUpdateResult;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.property.Property;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.DbService;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Every field except executorService is injected, and executorService is the only state this bean
 * changes after construction; every other method reads the injected collaborators and its
 * arguments.
 */
@Reloadable(beanClass = BlackDuckApplicationService.class, initAfter = {DbService.class})
public class BlackDuckApplicationServiceImpl implements BlackDuckApplicationService {
    private static final Logger log = LoggerFactory.getLogger(BlackDuckApplicationServiceImpl.class);

    @Autowired
    private BlackDuckConnectionProvider connectionProvider;

    @Autowired
    private BlackDuckPropertiesHelper blackDuckPropertiesHelper;

    @Autowired
    private BlackDuckService blackDuckService;

    @Autowired
    private PropertiesService propertiesService;

    // Stays null until the first executeAll call that has tasks, is created once under the
    // instance lock and is then shared by all concurrent callers; destroy checks for null because
    // a bean that never ran tasks has no pool.
    private ExecutorService executorService;

    // Index key for application requests: a null summary or a summary without a component id maps
    // to the empty string, because Guava's Multimaps.index rejects null keys; all such requests
    // end up together under the "" key.
    private static final Function<RequestSummary, String> requestComponentIdFunction = new Function<RequestSummary, String>() {
        public String apply(@Nullable RequestSummary input) {
            return input != null && input.getComponentId() != null ? input.getComponentId().getId() : "";
        }
    };

    // Index key for leftover build requests: every request without coordinates maps to "", so they
    // form one group in which the first is later reported Missing and the rest Duplicate.
    private static final Function<BlackDuckRequestInfo, String> requestCoordinatesFunction = new Function<BlackDuckRequestInfo, String>() {
        public String apply(@Nullable BlackDuckRequestInfo input) {
            return input != null && input.getCoordinates() != null ? input.getCoordinates() : "";
        }
    };

    // Needs two remote calls, one to look up the application by name and version and one to load
    // its owner by owner id; it returns null when no application matches and wraps any SdkFault in
    // ComponentProviderException.
    @Override
    public BlackDuckApplicationInfo getApplicationInfo(String appName, String appVersion) throws ComponentProviderException {
        try {
            ApplicationNameVersionToken applicationToken = createApplicationToken(appName, appVersion);
            Application application = connectionProvider.getApplicationApi().getApplication(applicationToken);
            if (application != null) {
                User user = connectionProvider.getUserApi().getUser(application.getOwnerId());
                return mapApplicationInfo(application, user);
            } else {
                return null;
            }
        } catch (SdkFault sdkFault) {
            throw new ComponentProviderException("Could not get application id from Code Center", sdkFault);
        }
    }

    // Returns the application's approval enum name passed through BlackDuckUtils.camelize, the
    // same form mapApplicationInfo stores, or null when no application matches the name and
    // version.
    @Override
    public String getApplicationApprovalStatus(String appName, String appVersion) throws ComponentProviderException {
        try {
            ApplicationNameVersionToken applicationToken = createApplicationToken(appName, appVersion);
            Application application = connectionProvider.getApplicationApi().getApplication(applicationToken);
            return application != null ? BlackDuckUtils.camelize(application.getApprovalStatus().name()) : null;
        } catch (SdkFault sdkFault) {
            throw new ComponentProviderException("Could not get application id from Code Center", sdkFault);
        }
    }

    // Produces one list in which every build request and every in-use application request appears
    // exactly once with a status. First, build requests are matched to application requests by
    // component id. Unmatched build requests are then grouped by coordinates into Missing plus
    // Duplicates. Any in-use application request still unclaimed becomes Stale. The build request
    // objects are modified in place and reused as result entries, while the caller's collection
    // itself is copied and left structurally unchanged.
    @Override
    public List<BlackDuckRequestInfo> buildMergedRequestInfos(String appName, String appVersion, Collection<BlackDuckRequestInfo> buildRequests, boolean fillVulnerabilities) throws ComponentProviderException {
        List<BlackDuckRequestInfo> mergedRequests = Lists.newArrayList();
        // The working copy shrinks as build requests are matched, so whatever remains after
        // matching is the set still needing a Missing or Duplicate label.
        List<BlackDuckRequestInfo> leftBuildRequests = Lists.newArrayList(buildRequests);
        long start = System.currentTimeMillis();

        List<RequestSummary> appRequests;
        try {
            ApplicationNameVersionToken applicationToken = createApplicationToken(appName, appVersion);
            appRequests = connectionProvider.getApplicationApi().getApplicationRequests(applicationToken);
        } catch (SdkFault sdkFault) {
            throw new ComponentProviderException("Could not get application requests for " + appName + ":" + appVersion, sdkFault);
        }

        log.trace("getApplicationRequests took " + (System.currentTimeMillis() - start) + " ms. returning " + appRequests.size() + " results [" + appName + ":" + appVersion + "]");
        // Multimaps.index returns an immutable multimap, so it is copied into an
        // ArrayListMultimap; matching removes claimed component ids from this copy, and only
        // unclaimed ids reach the stale pass below.
        ListMultimap<String, RequestSummary> appRequestsByComponentId = ArrayListMultimap.create(Multimaps.index(appRequests, requestComponentIdFunction));
        // After this call leftBuildRequests holds only build requests that found no application
        // request, and appRequestsByComponentId holds only component ids that no build request
        // claimed.
        this.matchAppRequestToBuildRequestByComponent(mergedRequests, leftBuildRequests, appRequestsByComponentId);
        // Multimaps.index keeps encounter order both for keys and within each key, so the first
        // build request seen for a coordinate becomes the representative.
        ImmutableListMultimap<String, BlackDuckRequestInfo> leftBuildRequestsByCoordinates = Multimaps.index(leftBuildRequests, requestCoordinatesFunction);
        Iterator<String> coordinatesIterator = leftBuildRequestsByCoordinates.keySet().iterator();

        while (coordinatesIterator.hasNext()) {
            String coordindates = coordinatesIterator.next();
            ImmutableList<BlackDuckRequestInfo> buildRequestsByCoordinates = leftBuildRequestsByCoordinates.get(coordindates);
            // Each key of an index has at least one value. Example: leftover coordinates a, b, a
            // give a(first) Missing, a(second) Duplicate, then b Missing, because keys iterate in
            // first-seen order and each key's duplicates are added right after it.
            BlackDuckRequestInfo buildRequest = buildRequestsByCoordinates.get(0);
            buildRequest.setStatus(BlackDuckRequestInfo.Status.Missing);
            // No application request exists for these coordinates, so no license can come from the
            // server and a fixed placeholder is used.
            buildRequest.setLicense("Unknown");
            log.debug("Matched build request as missing [{}]", buildRequest);
            mergedRequests.add(buildRequest);

            for (int i = 1; i < buildRequestsByCoordinates.size(); i++) {
                BlackDuckRequestInfo duplicateBuildRequest = buildRequestsByCoordinates.get(i);
                duplicateBuildRequest.setStatus(BlackDuckRequestInfo.Status.Duplicate);
                log.debug("Matched build request as duplicate " + duplicateBuildRequest.getCoordinates());
                mergedRequests.add(duplicateBuildRequest);
            }
        }

        // App requests left unmatched by the build are stale if still in use
        Iterator<String> componentIdIterator = appRequestsByComponentId.keySet().iterator();

        while (componentIdIterator.hasNext()) {
            // The key is a component id produced by requestComponentIdFunction, and it is passed
            // into ComponentCoordinates as it stands because these requests have no build
            // coordinates.
            String coordinates = componentIdIterator.next();
            List<RequestSummary> staleAppRequests = appRequestsByComponentId.get(coordinates);
            Iterator<RequestSummary> staleIterator = staleAppRequests.iterator();

            while (staleIterator.hasNext()) {
                RequestSummary staleAppRequest = staleIterator.next();
                // Unclaimed requests that are already not in use are dropped from the result, so
                // only in-use ones are offered to updateRequest for discarding.
                if (staleAppRequest.isInUse()) {
                    BlackDuckRequestInfo staleMergedRequest = this.buildMergedRequest(staleAppRequest);
                    staleMergedRequest.setComponentCoordinates(new ComponentCoordinates(coordinates));
                    staleMergedRequest.setStatus(BlackDuckRequestInfo.Status.Stale);
                    log.debug("Matched build request as stale [{}]", staleMergedRequest);
                    mergedRequests.add(staleMergedRequest);
                }
            }
        }

        // Runs after all statuses are assigned, so Missing, Duplicate and Stale entries get a
        // vulnerability lookup too.
        if (fillVulnerabilities) {
            this.fillVulnerabilities(mergedRequests, appName, appVersion);
        }

        return mergedRequests;
    }

    // For each build request with a component id that has application requests, it emits one
    // merged entry for the best application request and one Duplicate entry for each other request
    // under that id. The build request is then removed from leftBuildRequests and the id from the
    // multimap. A second build request with the same id therefore finds an empty list and stays
    // behind for grouping by coordinates.
    private void matchAppRequestToBuildRequestByComponent(List<BlackDuckRequestInfo> mergedRequests, List<BlackDuckRequestInfo> leftBuildRequests, ListMultimap<String, RequestSummary> appRequestsByComponentId) {
        Iterator<BlackDuckRequestInfo> buildRequestIterator = leftBuildRequests.iterator();

        while (buildRequestIterator.hasNext()) {
            BlackDuckRequestInfo buildRequest = buildRequestIterator.next();
            String componentId = buildRequest.getComponentId();
            // Build requests without a component id are never matched here and always fall through
            // to grouping by coordinates.
            if (StringUtils.isNotBlank(componentId)) {
                // ListMultimap.get returns an empty list rather than null for an absent key, for
                // example one already removed by an earlier match, and isNotEmpty covers both
                // cases.
                List<RequestSummary> appRequestsForComponentId = appRequestsByComponentId.get(componentId);
                if (CollectionUtils.isNotEmpty(appRequestsForComponentId)) {
                    RequestSummary appRequest = this.getBestMatchingAppRequest(appRequestsForComponentId);

                    BlackDuckRequestInfo mergedRequest = this.buildMergedRequest(appRequest, buildRequest);
                    // The status normally comes from the application request's approval status;
                    // NotInUse replaces it so that updateRequest can switch the request back on.
                    if (!appRequest.isInUse()) {
                        mergedRequest.setStatus(BlackDuckRequestInfo.Status.NotInUse);
                    }

                    log.debug("Matched app request [{}] by component id to build request [{}]", appRequest.getComponentId().getId(), buildRequest);
                    mergedRequests.add(mergedRequest);
                    List<BlackDuckRequestInfo> duplicateMergedRequests = this.buildOthersAsDuplicate(appRequestsForComponentId, appRequest, buildRequest);
                    mergedRequests.addAll(duplicateMergedRequests);
                    // Removal goes through the iterator because changing leftBuildRequests
                    // directly while iterating it would throw ConcurrentModificationException.
                    buildRequestIterator.remove();
                    // Removes every request under this id, the chosen one and its duplicates
                    // alike, so none of them is reported again as Stale.
                    appRequestsByComponentId.removeAll(componentId);
                }
            }
        }
    }

    // Records approval per artifact as a property named from the application; for name "shop" and
    // version "1.0" the name is "blackduck.cc.shop.1.0.approved.timestamp". One epoch-millisecond
    // value is taken per call and shared by all artifacts. An approved artifact gets the property
    // only if it lacks it, so the first approval time is kept. A non-approved artifact loses an
    // existing property. Requests without a repo path are ignored, and nothing happens when the
    // name or version is null.
    @Override
    public void markApprovedArtifacts(BlackDuckApplicationInfo appInfo, List<BlackDuckRequestInfo> filteredRequestInfos) {
        if (appInfo.getName() != null && appInfo.getVersion() != null) {
            // Joiner's join(first, second, rest...) overload is used, with the version and suffix
            // passed as the varargs tail; Joiner throws on null parts, which the null check above
            // rules out for name and version.
            String propertyName = Joiner.on(".").join("blackduck.cc", appInfo.getName(), new Object[]{appInfo.getVersion(), "approved.timestamp"});
            String approvedDate = Long.toString((new Date()).getTime());
            Iterator<BlackDuckRequestInfo> requestIterator = filteredRequestInfos.iterator();

            while (requestIterator.hasNext()) {
                BlackDuckRequestInfo request = requestIterator.next();
                RepoPath repoPath = request.getRepoPath();
                if (repoPath != null) {
                    Properties properties = this.propertiesService.getProperties(repoPath);
                    if (BlackDuckRequestInfo.Status.Approved.equals(request.getStatus())) {
                        if (!properties.containsKey(propertyName)) {
                            this.propertiesService.addProperty(repoPath, null, new Property(propertyName), new String[]{approvedDate});
                            log.debug("Marking {} as approved at {}", request.getComponentName(), approvedDate);
                        }
                    } else if (properties.containsKey(propertyName)) {
                        log.info("{} is no longer approved, removing property", request.getComponentName());
                        this.propertiesService.deleteProperty(repoPath, propertyName);
                    }
                }
            }

        }
    }

    // Returns the first in-use request in list order; when none is in use it falls back to the
    // list's first entry. The only caller passes a non-empty list.
    private RequestSummary getBestMatchingAppRequest(List<RequestSummary> appRequestsForComponentId) {
        if (appRequestsForComponentId != null) {
            Iterator<RequestSummary> appRequestIterator = appRequestsForComponentId.iterator();

            while (appRequestIterator.hasNext()) {
                RequestSummary appRequest = appRequestIterator.next();
                if (appRequest.isInUse()) {
                    return appRequest;
                }
            }
        }

        return appRequestsForComponentId.get(0);
    }

    // Turns every summary except the chosen one into a Duplicate entry carrying the same build
    // coordinates, scopes and repo path, so that updateRequest later sets those requests not in
    // use.
    private List<BlackDuckRequestInfo> buildOthersAsDuplicate(List<RequestSummary> requestSummaries, RequestSummary exclude, BlackDuckRequestInfo buildRequest) {
        List<BlackDuckRequestInfo> duplicateMergedRequests = Lists.newArrayList();
        Iterator<RequestSummary> summaryIterator = requestSummaries.iterator();

        while (summaryIterator.hasNext()) {
            RequestSummary requestSummary = summaryIterator.next();
            // Compared with equals rather than identity, so any summary equal to the chosen one is
            // also left out.
            if (!requestSummary.equals(exclude)) {
                BlackDuckRequestInfo duplicateMergedRequest = this.buildMergedRequest(requestSummary, buildRequest);
                duplicateMergedRequest.setStatus(BlackDuckRequestInfo.Status.Duplicate);
                duplicateMergedRequests.add(duplicateMergedRequest);
                log.debug("marked application request as duplicate " + duplicateMergedRequest.getCoordinates() + " [" + duplicateMergedRequest.getComponentId() + "]");
            }
        }

        return duplicateMergedRequests;
    }

    // Identity, name, version, license and status come from the server request; coordinates,
    // scopes and repo path come from the build. The repo path is what markApprovedArtifacts and
    // request creation later need.
    private BlackDuckRequestInfo buildMergedRequest(RequestSummary appRequest, BlackDuckRequestInfo buildRequest) {
        BlackDuckRequestInfo mergedRequest = this.buildMergedRequest(appRequest);
        mergedRequest.setComponentCoordinates(buildRequest.getComponentCoordinates());
        mergedRequest.setScopes(buildRequest.getScopes());
        mergedRequest.setRepoPath(buildRequest.getRepoPath());
        return mergedRequest;
    }

    // Creates one task per merged request and runs them through executeAll. Each task writes only
    // to its own request object, while the shared count is an AtomicInteger because tasks run
    // concurrently. A failed lookup is logged and leaves that request's vulnerabilities unset
    // without stopping the others.
    private void fillVulnerabilities(List<BlackDuckRequestInfo> mergedRequests, final String appName, final String appVersion) {
        long start = System.currentTimeMillis();
        final AtomicInteger vulnerabilitiesCount = new AtomicInteger();
        List<Callable<Object>> callables = Lists.newArrayList();
        Iterator<BlackDuckRequestInfo> requestIterator = mergedRequests.iterator();

        while (requestIterator.hasNext()) {
            final BlackDuckRequestInfo requestInfo = requestIterator.next();
            callables.add(new Callable<Object>() {
                public Object call() throws Exception {
                    try {
                        List<ExternalComponentVulnerability> vulnerabilities = blackDuckService.getExternalComponentVulnerabilities(requestInfo.getComponentId(), requestInfo.getRepoPath());
                        requestInfo.setVulnerabilities(vulnerabilities);
                        // A null or empty list is still stored on the request but adds nothing to
                        // the count reported in the trace log.
                        if (vulnerabilities != null && !vulnerabilities.isEmpty()) {
                            vulnerabilitiesCount.addAndGet(vulnerabilities.size());
                        }
                    } catch (Exception e) {
                        BlackDuckApplicationServiceImpl.log.warn("Could not get vulnerabilities for " + requestInfo.getComponentName() + ":" + requestInfo.getComponentVersion(), e.getMessage());
                    }

                    return null;
                }
            });
        }

        this.executeAll(callables);
        log.trace("get vulnerabilities for " + mergedRequests.size() + " components took " + (System.currentTimeMillis() - start) + " ms. returning " + vulnerabilitiesCount.get() + " results " + "[" + appName + ":" + appVersion + "]");
    }

    // Assumes the SDK returns the component token as a ComponentNameVersionToken; any other token
    // type fails this cast with ClassCastException. The status is mapped by passing the approval
    // status's string form to Status.fromString.
    private BlackDuckRequestInfo buildMergedRequest(RequestSummary appRequest) {
        ComponentNameVersionToken componentToken = (ComponentNameVersionToken) appRequest.getApplicationComponentToken().getComponentId();
        BlackDuckRequestInfo mergedRequest = new BlackDuckRequestInfo();
        mergedRequest.setComponentId(appRequest.getComponentId().getId());
        mergedRequest.setComponentName(componentToken.getName());
        mergedRequest.setComponentVersion(componentToken.getVersion());
        String licenseName = appRequest.getLicenseInfo().getNameToken().getName();
        mergedRequest.setLicense(licenseName);
        mergedRequest.setStatus(BlackDuckRequestInfo.Status.fromString(appRequest.getApprovalStatus().toString()));
        return mergedRequest;
    }

    // Each merged request becomes one task calling updateRequest. A task that throws yields null,
    // and executeAll drops null results, timed-out results and failed results, so the returned
    // list can be shorter than the input. Requests are created unsubmitted and submitted together
    // afterwards. A failed submit is only logged, so created entries are still reported with
    // status create.
    @Override
    public List<BlackDuckUpdateResult> updateRequests(final Build build, List<BlackDuckRequestInfo> mergedRequests) throws ComponentProviderException {
        log.info("About to update requests for {} components", Integer.valueOf(mergedRequests.size()));
        long start = System.currentTimeMillis();
        List<Callable<BlackDuckUpdateResult>> callables = Lists.newArrayList();
        List<BlackDuckUpdateResult> results = Lists.newArrayList();
        Iterator<BlackDuckRequestInfo> requestIterator = mergedRequests.iterator();

        while (requestIterator.hasNext()) {
            final BlackDuckRequestInfo requestInfo = requestIterator.next();
            callables.add(new Callable<BlackDuckUpdateResult>() {
                public BlackDuckUpdateResult call() throws Exception {
                    BlackDuckApplicationServiceImpl.log.debug("About to update request for [{}]", requestInfo);

                    try {
                        BlackDuckUpdateResult result = BlackDuckApplicationServiceImpl.this.updateRequest(build, requestInfo);
                        BlackDuckApplicationServiceImpl.log.debug("Result of update request is {} for [{}]", result.updateStatus.name(), requestInfo);
                        return result;
                    } catch (Exception e) {
                        BlackDuckApplicationServiceImpl.log.warn("Could not update request. continuing. [" + requestInfo + "]", e);
                        return null;
                    }
                }
            });
        }

        // Results come back with the first task's result first and then the pooled results in
        // submission order.
        results.addAll(this.executeAll(callables));
        List<RequestApplicationComponentOrIdToken> requestIds = new ArrayList<>();
        Iterator<BlackDuckUpdateResult> resultIterator = results.iterator();

        while (resultIterator.hasNext()) {
            BlackDuckUpdateResult result = resultIterator.next();
            if (result != null && result.updateStatus == BlackDuckUpdateResult.UpdateStatus.create) {
                // For create results updateRequest stores the new request id as the message, which
                // is why it can be read back here.
                String requestId = result.getMessage();
                RequestIdToken requestIdToken = new RequestIdToken();
                requestIdToken.setId(requestId);
                requestIds.add(requestIdToken);
            }
        }

        // No remote submit call is made when nothing was created in this run.
        if (!requestIds.isEmpty()) {
            try {
                connectionProvider.getRequestApi().submitRequests(requestIds);
            } catch (SdkFault sdkFault) {
                log.error("Could not submit requests", sdkFault);
            }
        }

        log.debug("updateRequests took " + (System.currentTimeMillis() - start) + " ms.");
        return results;
    }

    // Mirrors updateRequests for GovernanceRequestInfo, whose statuses and update kinds are
    // strings; created requests are found by comparing the update status's string form with
    // "create" and are submitted in one batch call.
    @Override
    public List<GovernanceUpdateResult> updateGovernanceRequests(final Build build, List<GovernanceRequestInfo> mergedRequests) throws ComponentProviderException {
        log.info("About to update requests for {} components", Integer.valueOf(mergedRequests.size()));
        long start = System.currentTimeMillis();
        List<Callable<GovernanceUpdateResult>> callables = Lists.newArrayList();
        List<GovernanceUpdateResult> results = Lists.newArrayList();
        Iterator<GovernanceRequestInfo> requestIterator = mergedRequests.iterator();

        while (requestIterator.hasNext()) {
            final GovernanceRequestInfo requestInfo = requestIterator.next();
            callables.add(new Callable<GovernanceUpdateResult>() {
                public GovernanceUpdateResult call() throws Exception {
                    BlackDuckApplicationServiceImpl.log.debug("About to update request for [{}]", requestInfo);

                    try {
                        GovernanceUpdateResult result = BlackDuckApplicationServiceImpl.this.updateGovernanceRequest(build, requestInfo);
                        BlackDuckApplicationServiceImpl.log.debug("Result of update request is {} for [{}]", result.updateStatus.name(), requestInfo);
                        return result;
                    } catch (Exception e) {
                        BlackDuckApplicationServiceImpl.log.warn("Could not update request. continuing. [" + requestInfo + "]", e);
                        return null;
                    }
                }
            });
        }

        results.addAll(this.executeAll(callables));
        List<RequestApplicationComponentOrIdToken> requestIds = new ArrayList<>();
        Iterator<GovernanceUpdateResult> resultIterator = results.iterator();

        while (resultIterator.hasNext()) {
            GovernanceUpdateResult result = resultIterator.next();
            if (result != null && result.updateStatus.toString().equals("create")) {
                String requestId = result.getMessage();
                RequestIdToken requestIdToken = new RequestIdToken();
                requestIdToken.setId(requestId);
                requestIds.add(requestIdToken);
            }
        }

        if (!requestIds.isEmpty()) {
            try {
                this.connectionProvider.getRequestApi().submitRequests(requestIds);
            } catch (SdkFault sdkFault) {
                log.error("Could not submit requests", sdkFault);
            }
        }

        log.debug("updateRequests took " + (System.currentTimeMillis() - start) + " ms.");
        return results;
    }

    // Decides per status using the build's governance settings. Missing creates a request only
    // when auto-create is on. Stale is set not in use only when auto-discard is on. NotInUse is
    // switched on when auto-create is on. Duplicate is set not in use. Any other status is
    // skipped. Every exception, including the NullPointerException from switching on a null
    // status, becomes an error result carrying the exception message.
    private BlackDuckUpdateResult updateRequest(Build build, BlackDuckRequestInfo requestInfo) {
        BlackDuckProperties blackDuckProperties = build.getGovernance().getBlackDuckProperties();
        String appName = blackDuckProperties.getAppName();
        String appVersion = blackDuckProperties.getAppVersion();
        boolean autoCreateMissingComponentRequests = blackDuckProperties.isAutoCreateMissingComponentRequests();
        boolean autoDiscardStaleComponentRequests = blackDuckProperties.isAutoDiscardStaleComponentRequests();

        try {
            switch (requestInfo.getStatus()) {
                case Missing:
                    if (!autoCreateMissingComponentRequests) {
                        return new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.skip);
                    }

                    // createApplicationRequest returns null both when no component id can be
                    // resolved and when the create call fails, and both cases give the error
                    // result below.
                    String requestId = this.createApplicationRequest(appName, appVersion, requestInfo);
                    if (requestId != null) {
                        return (new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.create)).message(requestId);
                    }

                    return (new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.error)).message("No request ID returned on create!");
                case Stale:
                    if (!autoDiscardStaleComponentRequests) {
                        return new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.skip);
                    }

                    this.updateApplicationRequestInUse(appName, appVersion, requestInfo, false);
                    return new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.deleteOrUpdate);
                case NotInUse:
                    if (autoCreateMissingComponentRequests) {
                        this.updateApplicationRequestInUse(appName, appVersion, requestInfo, true);
                        return new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.deleteOrUpdate);
                    }
                // Also reached from NotInUse when auto-create is off, because that case has no
                // return or break there; such a request is then set not in use, the same as a
                // duplicate.
                case Duplicate:
                    this.updateApplicationRequestInUse(appName, appVersion, requestInfo, false);
                    return new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.deleteOrUpdate);
                default:
                    return new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.skip);
            }
        } catch (Exception e) {
            if (e instanceof ComponentProviderException) {
                // The ComponentProviderException thrown by updateApplicationRequestInUse carries
                // the SdkFault as its cause, so the warning shows the SDK's own message.
                log.warn("Could not update request: coordinates: {}, Reason: {}, continuing", requestInfo.getCoordinates(), e.getCause().getMessage());
                log.debug("Could not update request. continuing. coordinates: " + requestInfo.getCoordinates(), e);
            } else {
                log.error("Could not update request: coordinates: {}, Reason: {}, continuing", requestInfo.getCoordinates(), e.getMessage());
                log.debug("Could not update request. continuing. coordinates: " + requestInfo.getCoordinates(), e);
            }

            return (new BlackDuckUpdateResult(requestInfo, BlackDuckUpdateResult.UpdateStatus.error)).message(e.getMessage());
        }
    }

    // String-status twin of updateRequest with the same decision table; the string switch throws
    // NullPointerException on a null status, which the catch turns into an "error" result.
    // NotInUse with auto-create off falls through into the Duplicate branch in the same way.
    private GovernanceUpdateResult updateGovernanceRequest(Build build, GovernanceRequestInfo requestInfo) {
        BlackDuckProperties blackDuckProperties = build.getGovernance().getBlackDuckProperties();
        String appName = blackDuckProperties.getAppName();
        String appVersion = blackDuckProperties.getAppVersion();
        boolean autoCreateMissingComponentRequests = blackDuckProperties.isAutoCreateMissingComponentRequests();
        boolean autoDiscardStaleComponentRequests = blackDuckProperties.isAutoDiscardStaleComponentRequests();

        try {
            switch (requestInfo.getStatus()) {
                case "Missing":
                    if (!autoCreateMissingComponentRequests) {
                        return new GovernanceUpdateResult(requestInfo, "skip");
                    }

                    String requestId = this.createGovernanceApplicationRequest(appName, appVersion, requestInfo);
                    if (requestId != null) {
                        return (new GovernanceUpdateResult(requestInfo, "create")).message(requestId);
                    }

                    return (new GovernanceUpdateResult(requestInfo, "error")).message("No request ID returned on create!");
                case "Stale":
                    if (!autoDiscardStaleComponentRequests) {
                        return new GovernanceUpdateResult(requestInfo, "skip");
                    }

                    this.updateGovernanceApplicationRequestInUse(appName, appVersion, requestInfo, false);
                    return new GovernanceUpdateResult(requestInfo, "deleteOrUpdate");
                case "NotInUse":
                    if (autoCreateMissingComponentRequests) {
                        this.updateGovernanceApplicationRequestInUse(appName, appVersion, requestInfo, true);
                        return new GovernanceUpdateResult(requestInfo, "deleteOrUpdate");
                    }
                case "Duplicate":
                    this.updateGovernanceApplicationRequestInUse(appName, appVersion, requestInfo, false);
                    return new GovernanceUpdateResult(requestInfo, "deleteOrUpdate");
                default:
                    return new GovernanceUpdateResult(requestInfo, "skip");
            }
        } catch (Exception e) {
            if (e instanceof ComponentProviderException) {
                log.warn("Could not update request: coordinates: {}, Reason: {}, continuing", requestInfo.getCoordinates(), e.getCause().getMessage());
                log.debug("Could not update request. continuing. coordinates: " + requestInfo.getCoordinates(), e);
            } else {
                log.error("Could not update request: coordinates: {}, Reason: {}, continuing", requestInfo.getCoordinates(), e.getMessage());
                log.debug("Could not update request. continuing. coordinates: " + requestInfo.getCoordinates(), e);
            }

            return (new GovernanceUpdateResult(requestInfo, "error")).message(e.getMessage());
        }
    }

    // Finds a catalog component id in up to two steps. It first reads the id stored as a property
    // on the artifact. Failing that, it resolves the request's external id through the integration
    // API and writes the resolved component back to the artifact properties, so the next run finds
    // it in the first step. It returns null when neither step yields an id and otherwise returns
    // the created request id.
    private String createApplicationRequest(String appName, String appVersion, BlackDuckRequestInfo requestInfo) {
        RepoPath path = requestInfo.getRepoPath();
        String componentId = null;
        Component component = null;
        if (path != null) {
            componentId = blackDuckPropertiesHelper.getComponentIdFromProperty(path);
            if (componentId != null) {
                log.debug("Found component id [{}] in metadata for repoPath [{}]", componentId, path);
            }
        }

        if (componentId == null) {
            // The override has to come before the resolution request is built, because that
            // request copies the external id from requestInfo.
            this.setOverrideExternalIdIfExists(requestInfo, path);
            ExternalIdResolutionRequest resolutionRequest = this.createExternalIdResolutionRequest(requestInfo);

            try {
                component = connectionProvider.getIntegrationApi().resolveExternalIdToCatalogComponent(requestInfo.getNameSpace(), resolutionRequest);
            } catch (Exception ex) {
                log.debug("Could not resolve externalId" + requestInfo.getCoordinates() + "to catalog component", ex);
            }

            if (component != null) {
                componentId = component.getId().getId();
                log.debug("Query external id from Code Center for coordinates [{}] returned component [{}] for repoPath [{}]", new Object[]{requestInfo.getExternalId(), componentId, path});
                // The resolved component is also passed on so that its first declared license is
                // set on the new request; when the id came from a property, component stays null
                // and no license is set.
                blackDuckPropertiesHelper.updateProperties(path, component);
            }
        }

        if (componentId == null) {
            log.warn("Could not create catalog component. ignoring... " + requestInfo.getCoordinates());
            return null;
        } else {
            String requestId = this.createApplicationRequest(appName, appVersion, requestInfo, componentId, component);
            return requestId;
        }
    }

    // Governance twin of createApplicationRequest with the same order of steps: stored property
    // id, then optional external id override and server-side resolution written back to
    // properties, and null when no id is found.
    private String createGovernanceApplicationRequest(String appName, String appVersion, GovernanceRequestInfo requestInfo) {
        RepoPath path = requestInfo.getRepoPath();
        String componentId = null;
        Component component = null;
        if (path != null) {
            componentId = this.blackDuckPropertiesHelper.getComponentIdFromProperty(path);
            if (componentId != null) {
                log.debug("Found component id [{}] in metadata for repoPath [{}]", componentId, path);
            }
        }

        if (componentId == null) {
            this.setOverrideGovernanceExternalIdIfExists(requestInfo, path);
            ExternalIdResolutionRequest resolutionRequest = this.createGovernanceExternalIdResolutionRequest(requestInfo);

            try {
                component = this.connectionProvider.getIntegrationApi().resolveExternalIdToCatalogComponent(requestInfo.getNameSpace(), resolutionRequest);
            } catch (Exception ex) {
                log.debug("Could not resolve externalId" + requestInfo.getCoordinates() + "to catalog component", ex);
            }

            if (component != null) {
                componentId = component.getId().getId();
                log.debug("Query external id from Code Center for coordinates [{}] returned component [{}] for repoPath [{}]", new Object[]{requestInfo.getExternalId(), componentId, path});
                this.blackDuckPropertiesHelper.updateProperties(path, component);
            }
        }

        if (componentId == null) {
            log.warn("Could not create catalog component. ignoring... " + requestInfo.getCoordinates());
            return null;
        } else {
            String requestId = this.createGovernanceApplicationRequest(appName, appVersion, requestInfo, componentId, component);
            return requestId;
        }
    }

    // Builds an unsubmitted request linking the application, identified by name and version, to
    // the component id. It picks the usage from the build scopes and the license from the resolved
    // component when one is known. The new request id is returned, or null on any failure, which
    // updateGovernanceRequest reports as an error.
    private String createGovernanceApplicationRequest(String appName, String appVersion, GovernanceRequestInfo requestInfo, String componentId, Component component) {
        ApplicationNameVersionToken appToken = this.createApplicationToken(appName, appVersion);
        ComponentIdToken componentIdToken = new ComponentIdToken();
        componentIdToken.setId(componentId);
        RequestApplicationComponentToken componentRequest = new RequestApplicationComponentToken();
        componentRequest.setApplicationId(appToken);
        componentRequest.setComponentId(componentIdToken);
        RequestCreate requestCreate = new RequestCreate();
        requestCreate.setApplicationComponentToken(componentRequest);
        // Left unsubmitted here; updateGovernanceRequests collects the ids from create results and
        // submits them all in a single call.
        requestCreate.setSubmit(false);
        Set<String> scopes = requestInfo.getScopes();
        // Only a scope set that is exactly {"test"} means development-tool usage;
        // {"test","compile"}, an empty set and null all give COMPONENT.
        if (scopes != null && scopes.size() == 1 && scopes.iterator().next().equals("test")) {
            requestCreate.setUsage(ComponentUsageEnum.DEVELOPMENT_TOOL);
        } else {
            requestCreate.setUsage(ComponentUsageEnum.COMPONENT);
        }

        // Uses the first declared license of the resolved component; with no component or no
        // declared license the request carries no license id.
        if (component != null && !component.getDeclaredLicenses().isEmpty()) {
            requestCreate.setLicenseId(component.getDeclaredLicenses().get(0).getId());
        }

        try {
            RequestIdToken request = this.connectionProvider.getRequestApi().createRequest(requestCreate);
            log.debug("Created application request for {} [{}:{}]", new Object[]{requestInfo.getCoordinates(), appName, appVersion});
            return request.getId();
        } catch (Exception e) {
            String msg = "Could not create component request for " + requestInfo.getCoordinates() + " : {}";
            if (e instanceof SdkFault) {
                // For an SdkFault the message inside its fault info is logged instead of the
                // exception's own message.
                SdkFault sdkFault = (SdkFault) e;
                log.warn(msg, sdkFault.getFaultInfo().getMessage());
            } else {
                log.warn(msg, e.getMessage());
            }

            log.debug("Error creating request: {}", e);
            return null;
        }
    }

    // Same construction as the governance variant: an unsubmitted request with usage chosen from
    // scopes ({"test"} alone gives DEVELOPMENT_TOOL) and the first declared license when known. It
    // returns the new id, which updateRequests batches for submission, or null after logging the
    // failure.
    private String createApplicationRequest(String appName, String appVersion, BlackDuckRequestInfo requestInfo, String componentId, Component component) {
        ApplicationNameVersionToken appToken = this.createApplicationToken(appName, appVersion);
        ComponentIdToken componentIdToken = new ComponentIdToken();
        componentIdToken.setId(componentId);
        RequestApplicationComponentToken componentRequest = new RequestApplicationComponentToken();
        componentRequest.setApplicationId(appToken);
        componentRequest.setComponentId(componentIdToken);
        RequestCreate requestCreate = new RequestCreate();
        requestCreate.setApplicationComponentToken(componentRequest);
        requestCreate.setSubmit(false);
        Set<String> scopes = requestInfo.getScopes();
        if (scopes != null && scopes.size() == 1 && scopes.iterator().next().equals("test")) {
            requestCreate.setUsage(ComponentUsageEnum.DEVELOPMENT_TOOL);
        } else {
            requestCreate.setUsage(ComponentUsageEnum.COMPONENT);
        }

        if (component != null && !component.getDeclaredLicenses().isEmpty()) {
            requestCreate.setLicenseId(component.getDeclaredLicenses().get(0).getId());
        }

        try {
            RequestIdToken request = connectionProvider.getRequestApi().createRequest(requestCreate);
            log.debug("Created application request for {} [{}:{}]", new Object[]{requestInfo.getCoordinates(), appName, appVersion});
            return request.getId();
        } catch (Exception e) {
            String msg = "Could not create component request for " + requestInfo.getCoordinates() + " : {}";
            if (e instanceof SdkFault) {
                SdkFault sdkFault = (SdkFault) e;
                log.warn(msg, sdkFault.getFaultInfo().getMessage());
            } else {
                log.warn(msg, e.getMessage());
            }

            log.debug("Error creating request: {}", e);
            return null;
        }
    }

    // Combines the external id, possibly replaced from metadata, with the build's component name
    // and version, which are sent as the proposed names.
    private ExternalIdResolutionRequest createExternalIdResolutionRequest(BlackDuckRequestInfo requestInfo) {
        ExternalIdResolutionRequest resolutionRequest = new ExternalIdResolutionRequest();
        resolutionRequest.setExternalId(requestInfo.getExternalId());
        resolutionRequest.setProposedComponentName(requestInfo.getComponentName());
        resolutionRequest.setProposedVersionName(requestInfo.getComponentVersion());
        return resolutionRequest;
    }

    private ExternalIdResolutionRequest createGovernanceExternalIdResolutionRequest(GovernanceRequestInfo requestInfo) {
        ExternalIdResolutionRequest resolutionRequest = new ExternalIdResolutionRequest();
        resolutionRequest.setExternalId(requestInfo.getExternalId());
        resolutionRequest.setProposedComponentName(requestInfo.getComponentName());
        resolutionRequest.setProposedVersionName(requestInfo.getComponentVersion());
        return resolutionRequest;
    }

    // When the artifact carries an external id property, it replaces the external id inside the
    // request's ComponentCoordinates object in place; a null or empty property leaves the
    // coordinates unchanged.
    private void setOverrideExternalIdIfExists(BlackDuckRequestInfo requestInfo, RepoPath path) {
        String externalIdFromMetadata = blackDuckPropertiesHelper.getComponentExternalIdFromProperty(path);
        if (StringUtils.isNotEmpty(externalIdFromMetadata)) {
            log.debug("overridden external id for component [" + requestInfo.getComponentName() + ":" + requestInfo.getComponentVersion() + "] " + "with coordinates [" + externalIdFromMetadata + "] (was " + requestInfo.getCoordinates() + ")");
            requestInfo.getComponentCoordinates().setExternalId(externalIdFromMetadata);
        }
    }

    private void setOverrideGovernanceExternalIdIfExists(GovernanceRequestInfo requestInfo, RepoPath path) {
        String externalIdFromMetadata = this.blackDuckPropertiesHelper.getComponentExternalIdFromProperty(path);
        if (StringUtils.isNotEmpty(externalIdFromMetadata)) {
            log.debug("overridden external id for component [" + requestInfo.getComponentName() + ":" + requestInfo.getComponentVersion() + "] " + "with coordinates [" + externalIdFromMetadata + "] (was " + requestInfo.getCoordinates() + ")");
            requestInfo.getComponentCoordinates().setExternalId(externalIdFromMetadata);
        }
    }

    // Addresses the request by application name and version plus component id rather than by
    // request id, and sets only its in-use flag. An SdkFault is rethrown as
    // ComponentProviderException, which updateRequest turns into an error result.
    private void updateApplicationRequestInUse(String appName, String appVersion, BlackDuckRequestInfo requestInfo, boolean inUse) throws ComponentProviderException {
        ApplicationNameVersionToken appToken = new ApplicationNameVersionToken();
        appToken.setName(appName);
        appToken.setVersion(appVersion);
        ComponentIdToken componentToken = new ComponentIdToken();
        componentToken.setId(requestInfo.getComponentId());
        RequestApplicationComponentToken token = new RequestApplicationComponentToken();
        token.setApplicationId(appToken);
        token.setComponentId(componentToken);

        try {
            RequestUpdate requestUpdate = new RequestUpdate();
            requestUpdate.setId(token);
            requestUpdate.setInUse(inUse);
            connectionProvider.getRequestApi().updateRequest(requestUpdate);
            log.info("updated request as {} in use {}/{} [{}:{}]", new Object[]{inUse ? "" : "not", requestInfo.getCoordinates(), requestInfo.getComponentId(), appName, appVersion});
        } catch (SdkFault sdkFault) {
            log.debug("Could not delete application request", sdkFault);
            throw new ComponentProviderException("Could not delete application request", sdkFault);
        }
    }

    // Governance twin of updateApplicationRequestInUse, addressing the request by application
    // name, version and component id, and rethrowing an SdkFault as ComponentProviderException.
    private void updateGovernanceApplicationRequestInUse(String appName, String appVersion, GovernanceRequestInfo requestInfo, boolean inUse) throws ComponentProviderException {
        ApplicationNameVersionToken appToken = new ApplicationNameVersionToken();
        appToken.setName(appName);
        appToken.setVersion(appVersion);
        ComponentIdToken componentToken = new ComponentIdToken();
        componentToken.setId(requestInfo.getComponentId());
        RequestApplicationComponentToken token = new RequestApplicationComponentToken();
        token.setApplicationId(appToken);
        token.setComponentId(componentToken);

        try {
            RequestUpdate requestUpdate = new RequestUpdate();
            requestUpdate.setId(token);
            requestUpdate.setInUse(inUse);
            this.connectionProvider.getRequestApi().updateRequest(requestUpdate);
            log.info("updated request as {} in use {}/{} [{}:{}]", new Object[]{inUse ? "" : "not", requestInfo.getCoordinates(), requestInfo.getComponentId(), appName, appVersion});
        } catch (SdkFault sdkFault) {
            log.debug("Could not delete application request", sdkFault);
            throw new ComponentProviderException("Could not delete application request", sdkFault);
        }
    }

    // Copies the application's identity and adds a link built by the connection provider, a
    // description passed through BlackDuckUtils.sanitizeDescription, the camelized approval status
    // and the owner's display name taken from the separately fetched user.
    private BlackDuckApplicationInfo mapApplicationInfo(Application application, User user) {
        String appName = application.getName();
        String appVersion = application.getVersion();
        BlackDuckApplicationInfo applicationInfo = new BlackDuckApplicationInfo();
        applicationInfo.setApplicationId(application.getId().getId());
        applicationInfo.setName(appName);
        applicationInfo.setVersion(appVersion);
        applicationInfo.setLink(connectionProvider.buildApplicationLink(appName, appVersion));
        applicationInfo.setDescription(BlackDuckUtils.sanitizeDescription(application.getDescription()));
        applicationInfo.setApprovalStatus(BlackDuckUtils.camelize(application.getApprovalStatus().name()));
        applicationInfo.setOwner(user.getName().getName());
        return applicationInfo;
    }

    // Applications are always addressed by name plus version; the values are passed through
    // without validation.
    private ApplicationNameVersionToken createApplicationToken(String appName, String appVersion) {
        ApplicationNameVersionToken appToken = new ApplicationNameVersionToken();
        appToken.setName(appName);
        appToken.setVersion(appVersion);
        return appToken;
    }

    // Runs all tasks and collects their non-null results. It returns an empty list, without
    // creating the pool, for a null or empty task list. The first task runs on the calling thread
    // and the others on the shared eight-thread pool. Any exception, whether thrown by a task, by
    // submission or by a timeout, is logged at debug level and only drops that one result.
    private <T> List<T> executeAll(List<Callable<T>> callables) {
        List<T> results = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(callables)) {
            // Authentication and application context are thread-bound, so they are captured here
            // on the calling thread for wrapInContext to bind on pool threads.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            ArtifactoryContext artifactoryContext = ContextHelper.get();
            // The lock ensures concurrent first calls create only one pool; later calls find the
            // field already set.
            synchronized (this) {
                if (executorService == null) {
                    executorService = Executors.newFixedThreadPool(8);
                }
            }

            List<Future<T>> futures = Lists.newArrayList();

            // The first callable runs on the calling thread, the rest on the pool
            for (int i = 0; i < callables.size(); i++) {
                Callable<T> callable = callables.get(i);

                try {
                    // Needs no wrapping because the calling thread already holds the
                    // authentication and context.
                    if (i == 0) {
                        T t = callable.call();
                        if (t != null) {
                            results.add(t);
                        }
                    } else {
                        Callable<T> wrappedCallable = wrapInContext(callable, authentication, artifactoryContext);
                        futures.add(executorService.submit(wrappedCallable));
                    }
                } catch (Exception e) {
                    log.debug("Could not execute callable", e);
                }
            }

            // The per-task wait is the connection timeout plus 20 percent, truncated to a long;
            // 10000 gives 12000 ms and 1001 gives 1201. Futures are awaited one after another, so
            // the total wait can reach the task count times this value.
            long timeout = (long) ((double) connectionProvider.getConnectionTimeout() * 1.2D);
            Iterator<Future<T>> futureIterator = futures.iterator();

            while (futureIterator.hasNext()) {
                Future<T> future = futureIterator.next();

                try {
                    // A task that times out is not cancelled by Future.get; it keeps running on
                    // its pool thread while its result is dropped.
                    T t = future.get(timeout, TimeUnit.MILLISECONDS);
                    if (t != null) {
                        results.add(t);
                    }
                } catch (Exception e) {
                    log.debug("Could not get future value", e);
                }
            }
        }

        return results;
    }

    // Returns a task that binds the captured context, its home and the authentication on the pool
    // thread before running, then unbinds them in finally. A reused pool thread therefore starts
    // the next task without a previous caller's context.
    private static <T> Callable<T> wrapInContext(final Callable<T> callable, final Authentication authentication, final ArtifactoryContext artifactoryContext) {
        return new Callable<T>() {
            public T call() throws Exception {
                try {
                    ArtifactoryContextThreadBinder.bind(artifactoryContext);
                    if (artifactoryContext != null) {
                        ArtifactoryHome.bind(artifactoryContext.getArtifactoryHome());
                    }

                    SecurityContextHolder.getContext().setAuthentication(authentication);
                    return callable.call();
                } finally {
                    if (artifactoryContext != null) {
                        SecurityContextHolder.clearContext();
                    }

                    ArtifactoryContextThreadBinder.unbind();
                    ArtifactoryHome.unbind();
                }
            }
        };
    }

    // Intentionally empty; this bean has no version-conversion work.
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
    }

    // Intentionally empty; the pool is created lazily by executeAll, not here.
    public void init() {
    }

    // Reloading passes the new configuration to the connection provider only; the pool and its
    // threads are kept as they are.
    public void reload(CentralConfigDescriptor oldDescriptor) {
        connectionProvider.reload();
    }

    // shutdown lets already submitted tasks finish but makes the pool reject new ones.
    public void destroy() {
        if (executorService != null) {
            executorService.shutdown();
        }

    }
}
