// Stand-in for the maker's build-info library: the governance checks a build asks for.
package org.jalrenor.build.api;

import java.io.Serializable;

public class Governance implements Serializable {

    private BlackDuckProperties blackDuckProperties;

    public BlackDuckProperties getBlackDuckProperties() {
        return blackDuckProperties;
    }

    public void setBlackDuckProperties(BlackDuckProperties blackDuckProperties) {
        this.blackDuckProperties = blackDuckProperties;
    }
}
