// Stand-in for the server core: names of release bundles (JSON: bundles).
package org.talleto.api.rest.distribution.bundle.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BundlesNamesResponse {
    private List<String> bundles;
}
