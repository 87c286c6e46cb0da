/*
 * JSON body of a bundle listing; count is a separate field that the caller sets, not a value
 * computed from the list.
 */
package org.talleto.support.rest.model;

import java.util.List;

import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The bundles, with their count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListSupportBundlesResponse {
    private List<NodeManifestBundleInfo> bundles;
    private int count;
}
