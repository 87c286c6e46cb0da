// Stand-in for the server core: what a stored file is a part of (component name, version, package type) and its
// mime type, as the replicator's blob infos name them.
package org.talleto.api.component;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ComponentDetails {
    private String name;
    private String version;
    private ComponentType componentType;
    private String mimeType;

    /**
     * The details of a file that is known as no component: a generic binary.
     */
    public static ComponentDetails getDefaultComponentDetails() {
        return new ComponentDetails(null, null, new ComponentType("generic"), "application/octet-stream");
    }
}
