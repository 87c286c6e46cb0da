// Stand-in for the maker's build-info library: a part of a build that carries properties.
package org.jalrenor.build.api;

import java.io.Serializable;
import java.util.Properties;

public abstract class BaseBuildBean implements Serializable {

    private Properties properties;

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
