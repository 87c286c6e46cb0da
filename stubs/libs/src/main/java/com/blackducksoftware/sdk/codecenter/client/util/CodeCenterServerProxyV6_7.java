// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the client of a Code Center server (v6.7.0 ports).
package com.blackducksoftware.sdk.codecenter.client.util;

public class CodeCenterServerProxyV6_7 extends CodeCenterServerProxyV6_5_0 {

    public CodeCenterServerProxyV6_7(String serverUrl, String userName, String password, Long defaultTimeout) {
        super(serverUrl, userName, password, defaultTimeout);
    }

    @Override
    protected String getSdkVersion() {
        return "/v6_7_0";
    }
}
