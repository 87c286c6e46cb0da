// Stand-in for the server core: the Xray add-on as the other add-ons call it.
package org.talleto.addon.xray;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.Addon;
import org.talleto.repo.RepoPath;

public interface XrayAddon extends Addon {

    boolean isXrayEnabled();

    boolean isXrayAlive();

    String getXrayVersion();

    /**
     * Xray's npm audit report of the request, enhanced with the given report when there is one; null when Xray
     * can't answer.
     */
    CloseableHttpResponse npmAuditReport(boolean isQuick, String auditRequestData, String reportToEnhance);

    default boolean isDownloadBlocked(RepoPath path) {
        return false;
    }

    default ArtifactXrayDownloadStatus isDownloadBlockedWithReason(RepoPath path) {
        return ArtifactXrayDownloadStatus.VALID;
    }
}
