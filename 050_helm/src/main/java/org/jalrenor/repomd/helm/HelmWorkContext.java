// Stand-in for the maker's Helm repository-metadata library: what a Helm handler or indexer works with besides the
// repository.
package org.jalrenor.repomd.helm;

import org.jalrenor.repomd.WorkContext;

public interface HelmWorkContext extends WorkContext {

    /**
     * The URL the charts of the repository are reached at, written before their paths in index.yaml; null or empty
     * when unknown (the paths are then written as local://path).
     */
    String getBaseUrl();
}
