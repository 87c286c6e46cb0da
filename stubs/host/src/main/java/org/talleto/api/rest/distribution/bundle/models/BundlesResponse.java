// Stand-in for the server core: release bundles by name, each with its versions (JSON: bundles {name: [versions]}).
package org.talleto.api.rest.distribution.bundle.models;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BundlesResponse {
    private Map<String, List<BundleVersion>> bundles = new LinkedHashMap<>();
}
