// Stand-in for the server core: the candidates of a release bundle found by a query: each item with its path (urn),
// repository type, size, SHA-256, properties, package name and version, and what Xray says of it.
package org.talleto.api.rest.release;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class ReleaseBundleResult {

    private List<ReleaseBundleItem> results = new ArrayList<>();

    @Data
    @NoArgsConstructor
    public static class ReleaseBundleItem {
        private String urn;
        @JsonProperty("repo_type")
        private String repoType;
        private long size;
        private String sha256;
        private Map<String, List<String>> properties = new HashMap<>();
        @JsonProperty("pkg_name")
        private String pkgName;
        @JsonProperty("pkg_version")
        private String pkgVersion;
        @JsonProperty("xray_scan_info")
        private ReleaseBundleItemXrayInfo xrayScanInfo;

        public ReleaseBundleItem(String urn, String repoType, long size) {
            this.urn = urn;
            this.repoType = repoType;
            this.size = size;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ReleaseBundleItemXrayInfo {
        private boolean blocked;
        @JsonProperty("block_reason")
        private String blockReason;
    }
}
