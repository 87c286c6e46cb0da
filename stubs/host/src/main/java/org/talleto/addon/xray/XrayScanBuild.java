// Stand-in for the server core: a request to scan a build with Xray (the build's name and number, a context).
package org.talleto.addon.xray;

public class XrayScanBuild {

    private String buildName;
    private String buildNumber;
    private String context;

    public XrayScanBuild() {
    }

    public XrayScanBuild(String buildName, String buildNumber, String context) {
        this.buildName = buildName;
        this.buildNumber = buildNumber;
        this.context = context;
    }

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
