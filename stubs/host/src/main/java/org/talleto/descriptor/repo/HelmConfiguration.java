// Stand-in for the server core: the Helm settings of a remote repository (where its charts are, when not at its URL).
package org.talleto.descriptor.repo;

public class HelmConfiguration {

    private String chartsBaseUrl;

    public String getChartsBaseUrl() {
        return chartsBaseUrl;
    }

    public void setChartsBaseUrl(String chartsBaseUrl) {
        this.chartsBaseUrl = chartsBaseUrl;
    }
}
