package org.talleto.addon.npm.repo.audit;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.npm.NpmAuditResult;
import org.talleto.addon.xray.XrayAddon;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Performs audit calls against Xray or a remote registry. IO failures are turned into a failed
 * NpmAuditResult with status 500 instead of being thrown.
 */
@Component
public class NpmAuditFetcher {
    private static final Logger log = LoggerFactory.getLogger(NpmAuditFetcher.class);

    private static final String AUDITS_V1_URL = "/-/npm/v1/security/audits";

    private AddonsManager addonsManager;

    @Autowired
    public NpmAuditFetcher(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    /**
     * get enhanced npm audit results from Xray
     *
     * @param isQuick                 is this a quick audit?
     * @param auditRequestData        raw data submitted for audit
     * @param optionalReportToEnhance if provided, data from this report will be appended to Xray npm results
     *
     * @return NpmAuditResult
     */
    NpmAuditResult fetchAuditFromXray(boolean isQuick, String auditRequestData, @Nullable String optionalReportToEnhance) {
        // Declared outside the try so the finally block can close it on every path. closeQuietly
        // accepts null.
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            closeableHttpResponse = addonsManager.addonByType(XrayAddon.class).npmAuditReport(isQuick, auditRequestData, optionalReportToEnhance);
            // A null response from the Xray addon is reported as a 500 failure rather than
            // dereferenced.
            if (closeableHttpResponse == null) {
                String error = "Failed to retrieve npm audit report from Xray";
                log.error(error);
                return NpmAuditResult.builder()
                        .status(500)
                        .successful(false)
                        .error(error)
                        .build();
            }
            try {
                return handleResponse(closeableHttpResponse);
            } catch (IOException e) {
                String err = "Failed read Xray npm audit response";
                // The cause goes to the error log and the full stack trace only to the debug log.
                log.error(err, e.getCause());
                log.debug(err, e);
                return NpmAuditResult.builder()
                        .status(500)
                        .successful(false)
                        .error(err)
                        .build();
            }
        } finally {
            IOUtils.closeQuietly(closeableHttpResponse);
        }
    }

    /**
     * get raw npm audit results from a remote repository
     *
     * @param isQuick          is this a quick audit?
     * @param auditRequestData audit data to be sent to remote repository
     * @param remoteRepo       remote repository to perform the audit against
     *
     * @return NpmAuditResult
     */
    NpmAuditResult fetchAuditFromRemote(boolean isQuick, @Nonnull String auditRequestData, @Nonnull RemoteRepo remoteRepo) {
        HttpPost request = createAuditRequest(remoteRepo.getUrl(), auditRequestData, isQuick);

        CloseableHttpResponse closeableHttpResponse = null;
        // This cast assumes every remote passed in is an HttpRepo. A ClassCastException is not
        // caught here.
        HttpRepo httpRepo = (HttpRepo) remoteRepo;
        try {
            closeableHttpResponse = httpRepo.executeMethod(request);
            return handleResponse(closeableHttpResponse);
        } catch (IOException e) {
            String err = String.format("Failed to fetch npm audit report from %s", httpRepo.getUrl());
            log.error(err, e.getCause());
            log.debug(err, e);
            return NpmAuditResult.builder()
                    .status(500)
                    .successful(false)
                    .error(err)
                    .build();
        } finally {
            IOUtils.closeQuietly(closeableHttpResponse);
        }
    }

    /**
     * return a request for the specified target url
     *
     * @param targetURL       url of the target system
     * @param auditData       data coming from client
     * @param isQuick         is this a quick audit request?
     * @return HttpPost object
     */
    HttpPost createAuditRequest(String targetURL, String auditData, boolean isQuick) {
        // For a repo URL U this builds the normalized U followed by "/-/npm/v1/security/audits",
        // plus "/quick" for a quick audit.
        String auditUrl = PathUtils.normalizeUrl(targetURL) +
                AUDITS_V1_URL +
                (isQuick ? "/quick" : "");
        HttpPost httpPost = new HttpPost(auditUrl);
        httpPost.setEntity(new StringEntity(auditData, ContentType.APPLICATION_JSON));
        return httpPost;
    }

    /**
     * handle response from remote system
     *
     * @param closeableHttpResponse response from remote system
     * @return NpmAuditResult
     * @throws IOException if the response content cannot be read
     */
    private NpmAuditResult handleResponse(CloseableHttpResponse closeableHttpResponse) throws IOException {
        int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
        // The body is read before the status check, so error responses carry the server's body as
        // their error text. It stays empty when there is no entity.
        String content = "";

        HttpEntity entity = closeableHttpResponse.getEntity();
        if (entity != null && entity.getContent() != null) {
            content = IOUtils.toString(closeableHttpResponse.getEntity().getContent());
        }

        // Only exactly 200 counts as success. Any other status, including other 2xx codes, is a
        // failure.
        if (statusCode == 200) {
            return NpmAuditResult.builder()
                    .report(content)
                    .status(statusCode)
                    .successful(true)
                    .build();
        } else {
            return NpmAuditResult.builder()
                    .error(content)
                    .status(statusCode)
                    .successful(false)
                    .build();
        }
    }

    /**
     * attempt to query registry for npm audit with an empty quick audit request
     *
     * @param repo remote repository
     * @return boolean representing if npm audit is supported by the registry
     */
    boolean isNpmAuditSupported(RemoteRepo repo) {
        // Probes with an empty quick audit. Network errors come back as status 500, so they yield
        // false instead of throwing.
        NpmAuditResult npmAuditResult = fetchAuditFromRemote(true, "{}", repo);
        return npmAuditResult.getStatus() == 200 && npmAuditResult.isSuccessful();
    }
}
