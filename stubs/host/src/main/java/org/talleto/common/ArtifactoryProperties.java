// Stand-in for the server core: the system settings, from the start's settings file with system properties over them.
package org.talleto.common;

import java.util.Properties;
import java.util.Set;

public class ArtifactoryProperties {

    private final Properties settings;

    public ArtifactoryProperties(Properties settings) {
        this.settings = settings;
    }

    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, settings.getProperty(key, defaultValue));
    }

    public String getProperty(ConstantValues value) {
        return getProperty(value.getPropertyName(), value.getDefValue());
    }

    public boolean getBooleanProperty(ConstantValues value) {
        return Boolean.parseBoolean(getProperty(value));
    }

    /**
     * The names of the settings of the settings file.
     */
    public Set<String> propertyNames() {
        return settings.stringPropertyNames();
    }
}
