// Stand-in for the server core: what users who are not admins see of a local repository's configuration.
package org.talleto.repo;

import java.util.List;

public class PublicLocalRepoConfig implements CommonRepoConfig {

    private final String key;
    private final String rclass;
    private final String packageType;
    private final String description;

    public PublicLocalRepoConfig(String key, String rclass, String packageType, String description) {
        this.key = key;
        this.rclass = rclass;
        this.packageType = packageType;
        this.description = description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    @com.fasterxml.jackson.annotation.JsonProperty("rclass")
    @org.codehaus.jackson.annotate.JsonProperty("rclass")
    public String getType() {
        return rclass;
    }

    public String getPackageType() {
        return packageType;
    }

    public String getDescription() {
        return description;
    }
}
