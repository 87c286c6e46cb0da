package org.jalrenor.repomd.debian.indexer;

import java.util.List;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.util.DebianAutomaticConstants;

/**
 * Base of the finalizers that put a distribution's index, built under the temp root of the distribution
 * (dists/&lt;distribution&gt;/&lt;temp prefix&gt;), in its place (dists/&lt;distribution&gt;).
 */
public class DebianRepoMetadataIndexFinalizer {

    protected final Repo<DebianRepoWorkContext> repo;
    protected final String distribution;
    protected final String tempPathRoot;
    protected final List<String> packagesFilesToDelete;

    public DebianRepoMetadataIndexFinalizer(Repo<DebianRepoWorkContext> repo, String distribution,
            List<String> packagesFilesToDelete) {
        this.repo = repo;
        this.distribution = distribution;
        this.packagesFilesToDelete = packagesFilesToDelete;
        this.tempPathRoot = DebianAutomaticConstants.DISTS_DIR + "/" + distribution + "/"
                + repo.getWorkContext().getTempPathPrefix();
    }

    /**
     * The folder that holds the distribution's folder, from under dists: "" for "focal", "/stable" for
     * "stable/updates".
     */
    protected String resolveParentDist(String distribution) {
        int index = distribution.lastIndexOf('/');
        return index < 0 ? "" : "/" + distribution.substring(0, index);
    }
}
