// Stand-in for the server core: a property (environment or system) in the diff of two builds.
package org.talleto.api.build.diff;

import java.io.Serializable;

public class BuildsDiffPropertyModel implements Serializable {

    private String key;
    private String value;
    private String diffValue;
    private BuildsDiffStatus status;

    public BuildsDiffPropertyModel() {
    }

    public BuildsDiffPropertyModel(String key, String value, String diffValue, BuildsDiffStatus status) {
        this.key = key;
        this.value = value;
        this.diffValue = diffValue;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value in the build compared with.
     */
    public String getDiffValue() {
        return diffValue;
    }

    public BuildsDiffStatus getStatus() {
        return status;
    }

    public void setStatus(BuildsDiffStatus status) {
        this.status = status;
    }
}
