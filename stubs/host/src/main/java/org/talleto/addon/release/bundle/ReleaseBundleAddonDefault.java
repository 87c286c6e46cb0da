// Stand-in for the server core: its default (unlicensed) release bundles add-on, which refuses every job.
package org.talleto.addon.release.bundle;

import java.util.List;

import org.jalrenor.security.util.Pair;
import org.springframework.stereotype.Component;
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
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
public class ReleaseBundleAddonDefault implements ReleaseBundleAddon {

    @Override
    public ReleaseBundleResult executeReleaseBundleRequest(ReleaseBundleRequest bundleRequest,
            boolean includeMetaData) {
        throw unlicensed();
    }

    @Override
    public BundleTransactionResponse createBundleTransaction(String signedJwsBundle) {
        throw unlicensed();
    }

    @Override
    public Pair<String, Integer> storeBundle(SourceReleaseBundleRequest sourceReleaseBundleRequest) {
        throw unlicensed();
    }

    @Override
    public String getStoringRepo(String name, String version, BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public List<ReleaseArtifactInternalModel> getReleaseArtifactsUsingAql(String bundleName, String bundleVersion,
            BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public void closeBundleTransaction(String transactionPath) {
        throw unlicensed();
    }

    @Override
    public CloseTransactionStatusResponse closeBundleTransactionAsync(String transactionPath,
            Integer syncWaitTimeSecs) {
        throw unlicensed();
    }

    @Override
    public CloseTransactionStatusResponse checkCloseTransactionStatus(String transactionPath) {
        throw unlicensed();
    }

    @Override
    public BundlesResponse getAllBundles(BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public BundlesResponse getCompletedBundlesLastVersion(ReleaseBundleSearchFilter filter) {
        throw unlicensed();
    }

    @Override
    public BundleVersionsResponse getBundleVersions(ReleaseBundleSearchFilter filter) {
        throw unlicensed();
    }

    @Override
    public BundleVersionsResponse getBundleVersions(String bundleName, BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public BundlesNamesResponse getBundlesByReposAndPatterns(List<String> repos, List<String> includePatterns,
            List<String> excludePattern) {
        throw unlicensed();
    }

    @Override
    public String getBundleJson(String bundleName, String bundleVersion, BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public String getBundleSignedJws(String bundleName, String bundleVersion, BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public String getBundleStatus(String bundleName, String bundleVersion, BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public ReleaseBundleModel getBundleModel(String bundleName, String bundleVersion, BundleType bundleType) {
        throw unlicensed();
    }

    @Override
    public void deleteReleaseBundle(String bundleName, String bundleVersion, BundleType type,
            boolean deleteContent) {
        throw unlicensed();
    }

    @Override
    public void deleteAllBundles() {
        throw unlicensed();
    }

    @Override
    public void verifyReleaseBundleSignature(String jwsString, String keyID) {
        throw unlicensed();
    }

    @Override
    public void exportTo(ExportSettings settings) {
        throw unlicensed();
    }

    @Override
    public void importFrom(ImportSettings settings) {
        throw unlicensed();
    }

    @Override
    public ReleaseBundlesConfigModel getReleaseBundlesConfig() {
        throw unlicensed();
    }

    @Override
    public void setReleaseBundlesConfig(ReleaseBundlesConfigModel releaseBundlesConfigModel) {
        throw unlicensed();
    }

    private static ForbiddenWebAppException unlicensed() {
        return new ForbiddenWebAppException("Release bundles are not available without a licence");
    }
}
