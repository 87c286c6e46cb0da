// Stand-in for the server core: a property of an artifact of a release bundle (JSON: key, values).
package org.talleto.api.rest.distribution.bundle.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ReleaseArtifactProperty {
    private String key;
    private List<String> values = new ArrayList<>();
}
