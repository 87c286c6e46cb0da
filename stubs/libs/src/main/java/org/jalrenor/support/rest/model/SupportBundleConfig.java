// Stand-in for the maker's support library: a support bundle's request and state, as JSON.
package org.jalrenor.support.rest.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupportBundleConfig {
    private String id;
    private String name;
    private String description;
    private String created;
    private SupportBundleParameters parameters;
    private BundleCreationStatus status;
    private Artifactory artifactory;

    /**
     * Where this server's share of the bundle is.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Artifactory {
        private String serviceId;
        private String bundleUrl;
    }
}
