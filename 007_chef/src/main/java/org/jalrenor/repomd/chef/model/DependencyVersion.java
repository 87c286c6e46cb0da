package org.jalrenor.repomd.chef.model;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.chef.util.ChefUtils;

/**
 * A cookbook dependency: the name of the cookbook depended on and its version constraint (e.g. ">= 1.0.0"). Kept as
 * a property value in the form "name:::constraint".
 */
public class DependencyVersion {

    private final String key;
    private final String value;

    public DependencyVersion(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * "apt:::>= 2.0.0" gives apt with ">= 2.0.0"; null when the text is not a name and a constraint around the
     * separator.
     */
    public static DependencyVersion parseFromPropertyValue(String propertyValue) {
        if (propertyValue == null) {
            return null;
        }
        int index = propertyValue.indexOf(ChefUtils.MULTI_VALUE_PROP_SEPARATOR);
        if (index < 0) {
            return null;
        }
        String name = propertyValue.substring(0, index);
        String constraint = propertyValue.substring(index + ChefUtils.MULTI_VALUE_PROP_SEPARATOR.length());
        if (StringUtils.isBlank(name) || StringUtils.isBlank(constraint)) {
            return null;
        }
        return new DependencyVersion(name, constraint);
    }

    public String toPropertyValue() {
        return key + ChefUtils.MULTI_VALUE_PROP_SEPARATOR + value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DependencyVersion that = (DependencyVersion) o;
        return key.equals(that.key) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + value.hashCode();
    }
}
