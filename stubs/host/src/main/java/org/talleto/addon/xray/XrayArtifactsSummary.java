// Stand-in for the server core: Xray's summaries of the versions asked about, or the error that kept Xray from
// answering.
package org.talleto.addon.xray;

import java.util.List;

public class XrayArtifactsSummary {

    private final List<XrayArtifactSummary> versions;
    private final String error;

    public XrayArtifactsSummary(List<XrayArtifactSummary> versions) {
        this(versions, null);
    }

    public XrayArtifactsSummary(List<XrayArtifactSummary> versions, String error) {
        this.versions = versions;
        this.error = error;
    }

    public List<XrayArtifactSummary> getVersions() {
        return versions;
    }

    public String getError() {
        return error;
    }
}
