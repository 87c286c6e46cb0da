// Stand-in for the server core: its default (unlicensed) Xray add-on: no Xray is configured.
package org.talleto.addon.xray;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class XrayAddonDefault implements XrayAddon {

    @Override
    public boolean isXrayEnabled() {
        return false;
    }

    @Override
    public boolean isXrayAlive() {
        return false;
    }

    @Override
    public String getXrayVersion() {
        return null;
    }

    @Override
    public CloseableHttpResponse npmAuditReport(boolean isQuick, String auditRequestData, String reportToEnhance) {
        return null;
    }
}
