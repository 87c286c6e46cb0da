// Stand-in for the server core: lists of release bundles over the bundles table, those the user may read (read on
// <storing repo>/<name>/<version>), each name's versions newest first.
package org.talleto.bundle;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.release.bundle.ReleaseBundleSearchFilter;
import org.talleto.api.release.bundle.ReleaseBundleSearchService;
import org.talleto.api.rest.distribution.bundle.models.BundleVersion;
import org.talleto.api.rest.distribution.bundle.models.BundleVersionsResponse;
import org.talleto.api.rest.distribution.bundle.models.BundlesResponse;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;

@Service
public class ReleaseBundleSearchServiceImpl implements ReleaseBundleSearchService {

    @Autowired
    private ArtifactBundlesDao bundlesDao;

    @Autowired
    private AuthorizationService authorizationService;

    @Override
    public BundlesResponse getBundles(BundleType bundleType) {
        BundlesResponse response = new BundlesResponse();
        for (DBArtifactsBundle bundle : readable(bundleType)) {
            response.getBundles().computeIfAbsent(bundle.getName(), name -> new java.util.ArrayList<>())
                    .add(version(bundle));
        }
        return response;
    }

    @Override
    public BundlesResponse getFilteredBundles(ReleaseBundleSearchFilter filter) {
        BundlesResponse response = new BundlesResponse();
        for (DBArtifactsBundle bundle : filtered(filter)) {
            if (bundle.getStatus() == BundleTransactionStatus.COMPLETE
                    && !response.getBundles().containsKey(bundle.getName())
                    && (filter.getLimit() <= 0 || response.getBundles().size() < filter.getLimit())) {
                response.getBundles().put(bundle.getName(), new java.util.ArrayList<>(List.of(version(bundle))));
            }
        }
        return response;
    }

    @Override
    public BundleVersionsResponse getFilterBundleVersions(ReleaseBundleSearchFilter filter) {
        List<BundleVersion> versions = filtered(filter).stream().map(this::version).collect(Collectors.toList());
        return new BundleVersionsResponse(filter.getLimit() > 0 && versions.size() > filter.getLimit()
                ? versions.subList(0, filter.getLimit()) : versions);
    }

    @Override
    public BundleVersionsResponse getBundleVersions(String bundleName, BundleType bundleType) {
        return new BundleVersionsResponse(readable(bundleType).stream()
                .filter(bundle -> bundle.getName().equals(bundleName)).map(this::version)
                .collect(Collectors.toList()));
    }

    private List<DBArtifactsBundle> filtered(ReleaseBundleSearchFilter filter) {
        String name = StringUtils.isBlank(filter.getName()) ? "*" : filter.getName();
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                java.util.regex.Pattern.quote(name).replace("*", "\\E.*\\Q"));
        return readable(filter.getBundleType()).stream().filter(bundle -> pattern.matcher(bundle.getName()).matches())
                .collect(Collectors.toList());
    }

    /**
     * The bundles of the type that the user may read, newest first.
     */
    private List<DBArtifactsBundle> readable(BundleType bundleType) {
        try {
            return bundlesDao.getAllBundles(bundleType).stream()
                    .filter(bundle -> authorizationService.canRead(RepoPathFactory.create(
                            bundle.getStoringRepo() == null ? "release-bundles" : bundle.getStoringRepo(),
                            bundle.getName() + "/" + bundle.getVersion())))
                    .sorted(Comparator.comparingLong(DBArtifactsBundle::getDateCreated).reversed()
                            .thenComparing(Comparator.comparingLong(DBArtifactsBundle::getId).reversed()))
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw new StorageException("Could not read the release bundles", e);
        }
    }

    private BundleVersion version(DBArtifactsBundle bundle) {
        return new BundleVersion(bundle.getVersion(), Instant.ofEpochMilli(bundle.getDateCreated()).toString(),
                bundle.getStatus().name(), bundle.getStoringRepo());
    }
}
