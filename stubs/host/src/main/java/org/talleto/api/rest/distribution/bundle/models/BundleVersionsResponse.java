// Stand-in for the server core: the versions of a release bundle, newest first (JSON: versions).
package org.talleto.api.rest.distribution.bundle.models;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BundleVersionsResponse {
    private List<BundleVersion> versions = new ArrayList<>();
}
