// Stand-in for the server core: the answer of /api/system/version (version, revision, add-ons, licence hash).
package org.talleto.api.rest.search.result;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionRestResult {
    public String version;
    public String revision;
    public List<String> addons;
    public String license;

    public VersionRestResult() {
    }

    public VersionRestResult(String version, String revision, List<String> addons, String license) {
        this.version = version;
        this.revision = revision;
        this.addons = addons;
        this.license = license;
    }
}
