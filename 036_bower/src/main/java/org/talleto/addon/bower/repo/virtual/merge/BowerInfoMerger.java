/*
 * Builds package info for one package name across every Bower repo behind a virtual repo, keyed by
 * package name. Each merge call asks one repo, local or remote, and folds the answer into the
 * shared map through conditionalAddToResults. When two repos know the same package, that method
 * keeps the entry whose version compares higher.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.springframework.stereotype.Component;

/**
 * Gets the package information
 */
@Component
public class BowerInfoMerger extends BowerMerger<Map<String, BowerPackageInfo>> {

    @Override
    protected Map<String, BowerPackageInfo> initMergedResult() {
        return Maps.newHashMap();
    }

    @Override
    protected Map<String, BowerPackageInfo> merge(RealRepo realRepo, Map<String, BowerPackageInfo> mergedInfo,
                                                  BowerMergeContext context) {

        // This never throws NotFoundException, so every Bower repo that is not blacked out is queried and merged.
        if (!realRepo.isBlackedOut()) {
            conditionalAddToResults(getPackageInfoFromRepo(realRepo, context.packageName), mergedInfo);
        }
        return null;    // results are accumulated in the given map
    }

    private BowerPackageInfo getPackageInfoFromRepo(RealRepo repoToSearch,
                                                String packageName) {
        Response response;
        if (repoToSearch.isLocal()) {
            BowerLocalRepoHandler localBowerHandler = new BowerLocalRepoHandler();
            response = localBowerHandler.packageInfo(createBowerRepo(repoToSearch.getKey()), packageName);
        } else {
            response = remoteHandler.packageInfo(createBowerRepo(repoToSearch.getKey()), packageName);
        }
        // A non-OK or entity-less answer is replaced by an empty BowerPackageInfo, and
        // conditionalAddToResults skips any info whose name or url is blank.
        if (responseNotEmpty(response)) {
            // The entity is cast directly, so an OK response from the handler must carry a
            // BowerPackageInfo.
            return (BowerPackageInfo) response.getEntity();
        } else {
            // return empty response
            return new BowerPackageInfo();
        }
    }
}
