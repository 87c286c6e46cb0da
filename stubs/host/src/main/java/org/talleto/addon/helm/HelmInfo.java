// Stand-in for the server core: the general fields of a Helm chart, for the chart view.
package org.talleto.addon.helm;

import java.util.List;

public class HelmInfo {

    private final String name;
    private final String version;
    private final String appVersion;
    private final String created;
    private final String description;
    private final List<String> keywords;
    private final List<String> maintainers;
    private final List<String> sources;
    private final Boolean deprecated;

    public HelmInfo(String name, String version, String appVersion, String created, String description,
            List<String> keywords, List<String> maintainers, List<String> sources, Boolean deprecated) {
        this.name = name;
        this.version = version;
        this.appVersion = appVersion;
        this.created = created;
        this.description = description;
        this.keywords = keywords;
        this.maintainers = maintainers;
        this.sources = sources;
        this.deprecated = deprecated;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getMaintainers() {
        return maintainers;
    }

    public List<String> getSources() {
        return sources;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }
}
