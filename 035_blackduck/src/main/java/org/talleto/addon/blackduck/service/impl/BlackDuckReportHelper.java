/*
 * Builds and emails HTML governance reports after a build's Black Duck update. sendReportIfNeeded
 * reads the build's Black Duck properties and recipient list. It sorts the update results and
 * merged requests into three lists: requests not created, unapproved requests, and unapproved
 * requests that carry vulnerabilities. It then sends one HTML mail, but only if any of those lists
 * has entries. sendErrorReport sends an exception's stack trace to the same recipients. Both
 * methods return quietly when the build has no governance, no Black Duck properties or no
 * recipients string, and both log mail failures instead of throwing them.
 */
package org.talleto.addon.blackduck.service.impl;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.mail.MailService;
import org.talleto.repo.RepoPath;
import org.talleto.util.CollectionUtils;
import org.talleto.util.HttpUtils;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Governance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton that keeps no per-call state, so concurrent reports for different builds do
 * not interfere.
 */
@Service
public class BlackDuckReportHelper {

    private static final Logger log = LoggerFactory.getLogger(BlackDuckReportHelper.class);

    @Autowired
    private CentralConfigService centralConfigService;

    @Autowired
    private BlackDuckConnectionProvider blackDuckConnectionProvider;

    @Autowired
    private MailService mailService;

    /**
     * Send an email report with the results of the update
     *
     * @param results   list of update results (including request info and if request already failed)
     * @param build     the build this update was performed on
     */
    public void sendReportIfNeeded(Build build, List<BlackDuckUpdateResult> results,
            List<BlackDuckRequestInfo> mergedRequests) {

        // A build without governance or without Black Duck properties produces no mail and no
        // error.
        Governance governance = build.getGovernance();
        BlackDuckProperties blackDuckProperties = governance != null ? governance.getBlackDuckProperties() : null;
        if (blackDuckProperties == null) {
            return;
        }

        // The result is null only when the recipients property itself is null; a blank string
        // yields an empty array and passes this check.
        final String[] recipients = getRecipients(blackDuckProperties.getReportRecipients());
        if (recipients == null) {
            return;
        }

        List<BlackDuckRequestInfo> requestsNotCreated = Lists.newArrayList();
        List<BlackDuckRequestInfo> unapprovedRequests = Lists.newArrayList();
        List<BlackDuckRequestInfo> unapprovedVulnerabilities = Lists.newArrayList();

        // The two population steps are independent: not-created requests come from the update
        // results, and the unapproved ones come from the merged requests.
        populateNotCreatedRequests(results, requestsNotCreated);
        populateUnapprovedRequestsAndVulnerabilities(
                mergedRequests, unapprovedRequests, unapprovedVulnerabilities);

        // create and send the email report
        if (!requestsNotCreated.isEmpty() || !unapprovedRequests.isEmpty() ||
                !unapprovedVulnerabilities.isEmpty()) {
            String subject = String.format(
                    "Governance issues for application %s:%s, build %s:%s.", blackDuckProperties.getAppName(),
                    blackDuckProperties.getAppVersion(), build.getName(), build.getNumber());

            StringBuilder bodyBuilder = new StringBuilder();
            // If building the application link throws, buildAppLink returns an empty string, so
            // the sentence then has a blank where the application should be.
            bodyBuilder.append(String.format(
                    "There were issues verifying the compliance of application %s, build %s.<br/>",
                    buildAppLink(blackDuckProperties),
                    HttpUtils.createBuildInfoLink(build)));

            if (!requestsNotCreated.isEmpty()) {
                bodyBuilder.append("<br/><u>Requests Not Created</u><br/>");
                for (BlackDuckRequestInfo requestInfo : requestsNotCreated) {
                    bodyBuilder.append(String.format(
                            "%s %s<br/>",
                            buildComponentLink(requestInfo),
                            requestInfo.getScopes()));
                }
            }

            // Every request listed here is also in unapprovedRequests, because
            // populateUnapprovedRequestsAndVulnerabilities adds to both lists; it therefore
            // appears in both sections.
            if (!unapprovedVulnerabilities.isEmpty()) {
                bodyBuilder.append("<br/><u>Unapproved Vulnerabilities</u><br/>");
                for (BlackDuckRequestInfo requestWithUnapprovedVulnerability : unapprovedVulnerabilities) {
                    bodyBuilder.append(String.format("%s<br/>",
                            buildComponentLink(requestWithUnapprovedVulnerability)));
                    for (ExternalComponentVulnerability unapprovedVulnerability :
                            requestWithUnapprovedVulnerability.getVulnerabilities()) {
                        // Each vulnerability is indented by four non-breaking spaces under its
                        // component and rendered as "name [severity]", with the name linked.
                        bodyBuilder.append(String.format("%s%s [%s]<br/>",
                                StringUtils.repeat("&nbsp;", 4),
                                buildVulnerabilityLink(unapprovedVulnerability),
                                unapprovedVulnerability.getSeverity()));
                    }
                }
            }

            if (!unapprovedRequests.isEmpty()) {
                bodyBuilder.append("<br/><u>Unapproved Requests</u><br/>");
                for (BlackDuckRequestInfo unapprovedRequest : unapprovedRequests) {
                    bodyBuilder.append(String.format(
                            "%s %s<br/>",
                            buildComponentLink(unapprovedRequest),
                            unapprovedRequest.getScopes()));
                }
            }

            final String body = bodyBuilder.toString();
            log.info("Send report email to {}", Arrays.toString(recipients));
            // The debug copy turns HTML breaks into newlines and non-breaking spaces into plain
            // spaces so the log is readable; the mail itself keeps the HTML.
            log.debug("About to send this report email to {}\n" +
                            "Subject: {}\n{}",
                    Arrays.toString(recipients), subject.replace("<br/>", "\n"),
                    body.replace("<br/>", "\n").replace("&nbsp;", " "));
            // Any mail failure is logged and swallowed, so a reporting problem never aborts the
            // caller's update flow.
            try {
                mailService.sendMail(recipients, subject, body);
            } catch (Exception e) {
                log.error("Could not send report email", e);
            }
        }
    }

    /**
     * Any status other than Approved or Missing counts as unapproved. A request goes into
     * unapprovedVulnerabilities only when it is both unapproved and has a non-null, non-empty
     * vulnerability list, so vulnerabilities on an approved component are not reported.
     */
    private void populateUnapprovedRequestsAndVulnerabilities(List<BlackDuckRequestInfo> mergedRequests,
            List<BlackDuckRequestInfo> unapprovedRequests, List<BlackDuckRequestInfo> unapprovedVulnerabilities) {
        for (BlackDuckRequestInfo mergedRequest : mergedRequests) {
            if (mergedRequest.getStatus() != BlackDuckRequestInfo.Status.Approved &&
                    mergedRequest.getStatus() != BlackDuckRequestInfo.Status.Missing) {
                unapprovedRequests.add(mergedRequest);
                List<ExternalComponentVulnerability> vulnerabilities =
                        mergedRequest.getVulnerabilities();
                if (!CollectionUtils.isNullOrEmpty(vulnerabilities)) {
                    unapprovedVulnerabilities.add(mergedRequest);
                }
            }
        }
    }

    /**
     * Only results whose updateStatus is error are collected. Their requestInfo is added as is, so
     * the same request can appear more than once if several results reference it.
     */
    private void populateNotCreatedRequests(List<BlackDuckUpdateResult> results,
            List<BlackDuckRequestInfo> requestsNotCreated) {
        for (BlackDuckUpdateResult result : results) {
            if (result.updateStatus == BlackDuckUpdateResult.UpdateStatus.error) {
                requestsNotCreated.add(result.requestInfo);
            }
        }
    }

    /**
     * Sends the full stack trace of a failed update to the report recipients. It uses its own
     * subject wording and the same early returns as sendReportIfNeeded.
     */
    public void sendErrorReport(Build build, ComponentProviderException e) {

        Governance governance = build.getGovernance();
        BlackDuckProperties blackDuckProperties = governance != null ? governance.getBlackDuckProperties() : null;
        if (blackDuckProperties == null) {
            return;
        }

        final String[] recipients = getRecipients(blackDuckProperties.getReportRecipients());
        if (recipients == null) {
            return;
        }

        // The trace is printed into an in-memory writer, and its newlines are replaced with <br/>
        // below so the lines survive in the HTML body.
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        try {
            mailService.sendMail(recipients,
                    String.format("Compliance Issues for Code Center application %s:%s , build %s:%s.",
                            blackDuckProperties.getAppName(), blackDuckProperties.getAppVersion(), build.getName(),
                            build.getNumber()),
                    "An exception occurred while trying to perform Black Duck application update requests " +
                            "after build<br/><br/>" + result.toString().replace("\n", "<br/>"));
        } catch (Exception e1) {
            // As in the normal report, a send failure is only logged.
            log.error("Could not send error report email", e1);
        }
    }

    @Nullable
    private String[] getRecipients(String reportRecipients) {
        if (reportRecipients != null) {
            Iterable<String> split =
                    Splitter.on(Pattern.compile(",| "))
                            .omitEmptyStrings()
                            .trimResults()
                            .split(reportRecipients);
            return Iterables.toArray(split, String.class);
        }
        return null;
    }

    /**
     * Catches any exception from building the application link and returns "" instead, so a
     * connection problem does not stop the report from being built.
     */
    private String buildAppLink(BlackDuckProperties blackDuckProperties) {
        String appName = blackDuckProperties.getAppName();
        String appVersion = blackDuckProperties.getAppVersion();
        String appDisplay = appName + ":" + appVersion;
        try {
            return buildAnchorTag(blackDuckConnectionProvider.buildApplicationLink(appName, appVersion),
                    appDisplay);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Falls back to the plain mail-compatible coordinates text. When a repo path is known, it uses
     * a browsable artifact link built from the full coordinates instead.
     */
    private String buildComponentLink(BlackDuckRequestInfo requestInfo) {
        String coordinates = requestInfo.getMailCompatibleCoordinates();
        RepoPath repoPath = requestInfo.getRepoPath();
        if (repoPath != null) {
            coordinates = HttpUtils.createLinkToBrowsableArtifact(repoPath, requestInfo.getCoordinates());
        }
        return coordinates;
    }

    /**
     * The vulnerability name serves both as the key for the static link builder and as the visible
     * link text.
     */
    private String buildVulnerabilityLink(ExternalComponentVulnerability unapprovedVulnerability) {
        return buildAnchorTag(BlackDuckConnectionProvider.buildVulnerabilityLink(
                unapprovedVulnerability.getName()), unapprovedVulnerability.getName());
    }

    /**
     * href and text are concatenated exactly as given. The link opens in a window or tab targeted
     * as "blank".
     */
    private static String buildAnchorTag(String href, String text) {
        return "<a href=\"" + href + "\"" + " target=\"blank\">" + text + "</a>";
    }

}
