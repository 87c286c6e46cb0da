// Stand-in for the server core: the release bundles add-on interface (bundle candidates by query, source bundles
// stored here, target bundles received in a transaction, queries, deletes, export/import, settings).
package org.talleto.addon.release.bundle;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.jalrenor.security.util.Pair;
import org.talleto.addon.Addon;
import org.talleto.api.release.bundle.ReleaseBundleSearchFilter;
import org.talleto.api.rest.distribution.bundle.models.BundleTransactionResponse;
import org.talleto.api.rest.distribution.bundle.models.BundleVersionsResponse;
import org.talleto.api.rest.distribution.bundle.models.BundlesNamesResponse;
import org.talleto.api.rest.distribution.bundle.models.BundlesResponse;
import org.talleto.api.rest.distribution.bundle.models.CloseTransactionStatusResponse;
import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.api.rest.release.ReleaseBundleRequest;
import org.talleto.api.rest.release.ReleaseBundleResult;
import org.talleto.api.rest.release.ReleaseBundlesConfigModel;
import org.talleto.api.rest.release.SourceReleaseBundleRequest;
import org.talleto.bundle.BundleType;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

public interface ReleaseBundleAddon extends Addon {

    ReleaseBundleResult executeReleaseBundleRequest(ReleaseBundleRequest bundleRequest, boolean includeMetaData);

    BundleTransactionResponse createBundleTransaction(String signedJwsBundle) throws IOException;

    /**
     * @return the path the bundle is stored at, and 202 for a new bundle (200 for one stored before)
     */
    Pair<String, Integer> storeBundle(SourceReleaseBundleRequest sourceReleaseBundleRequest)
            throws IOException, ParseException, SQLException;

    String getStoringRepo(String name, String version, BundleType bundleType);

    List<ReleaseArtifactInternalModel> getReleaseArtifactsUsingAql(String bundleName, String bundleVersion,
            BundleType bundleType);

    void closeBundleTransaction(String transactionPath);

    CloseTransactionStatusResponse closeBundleTransactionAsync(String transactionPath, Integer syncWaitTimeSecs);

    CloseTransactionStatusResponse checkCloseTransactionStatus(String transactionPath);

    BundlesResponse getAllBundles(BundleType bundleType);

    BundlesResponse getCompletedBundlesLastVersion(ReleaseBundleSearchFilter filter);

    BundleVersionsResponse getBundleVersions(ReleaseBundleSearchFilter filter);

    BundleVersionsResponse getBundleVersions(String bundleName, BundleType bundleType);

    BundlesNamesResponse getBundlesByReposAndPatterns(List<String> repos, List<String> includePatterns,
            List<String> excludePattern);

    String getBundleJson(String bundleName, String bundleVersion, BundleType bundleType);

    String getBundleSignedJws(String bundleName, String bundleVersion, BundleType bundleType);

    String getBundleStatus(String bundleName, String bundleVersion, BundleType bundleType);

    ReleaseBundleModel getBundleModel(String bundleName, String bundleVersion, BundleType bundleType);

    void deleteReleaseBundle(String bundleName, String bundleVersion, BundleType type, boolean deleteContent);

    void deleteAllBundles();

    void verifyReleaseBundleSignature(String jwsString, String keyID);

    void exportTo(ExportSettings settings);

    void importFrom(ImportSettings settings);

    ReleaseBundlesConfigModel getReleaseBundlesConfig();

    void setReleaseBundlesConfig(ReleaseBundlesConfigModel releaseBundlesConfigModel);
}
