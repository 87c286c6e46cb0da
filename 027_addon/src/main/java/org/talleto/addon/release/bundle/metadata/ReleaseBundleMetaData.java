/*
 * Lombok data holder for a bundle's storing repository key and a string map of the original node's
 * component details. The constructor property names let tools match the all-args constructor's
 * parameters by name.
 */
package org.talleto.addon.release.bundle.metadata;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"storingRepo", "originalNodeComponentDetails"})))
@NoArgsConstructor
public class ReleaseBundleMetaData {
    private String storingRepo;
    private Map<String, String> originalNodeComponentDetails;
}
