// Stand-in for the maker's support library: a bundle as listed.
package org.jalrenor.support.rest.model.manifest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeManifestBundleInfo {
    private String id;
    private String name;
    private String description;
    private String created;
    private String status;
}
