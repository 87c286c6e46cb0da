/*
 * Decides whether a given binary provider class may be used under the current license, throwing
 * IllegalStateException when it may not. assertPermitted caches a trial-license lookup for a fixed
 * period and otherwise walks the license tiers in order. Some tiers pass outright, while the Pro
 * and JCR tiers must also pass validateProviders. That check rejects restricted provider classes
 * and, for the three cloud provider families, endpoints outside the expected host.
 */
package org.talleto.addon.filestore.validators;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonType;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filestore.hdfs.HdfsBinaryProvider;
import org.talleto.addon.filestore.multiple.ClusterShardingBinaryProvider;
import org.talleto.addon.filestore.multiple.ShardingBinaryProviderImpl;
import org.talleto.addon.filestore.type.azureblobstorage.AzureBlobStorageBinaryProvider;
import org.talleto.addon.filestore.type.googlecloud.GoogleCloudBinaryProvider;
import org.talleto.addon.filestore.type.jets3t.gcs.GoogleJets3tBinaryProvider;
import org.talleto.addon.filestore.type.jets3t.s3.S3JetS3tBinaryProvider;
import org.talleto.addon.filestore.type.s3.S3AwsBinaryProvider;
import org.talleto.api.context.ContextHelper;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;

public class EnterpriseBinaryProviderProtector implements BinaryProviderProtector {

    static final String S3_VALID_ENDPOINT = "s3.amazonaws.com";
    static final String GOOGLE_VALID_ENDPOINT = "commondatastorage.googleapis.com";
    static final String AZURE_VALID_ENDPOINT = "blob.core.windows.net";

    /**
     * 120000 ms; this window limits how often the license is queried.
     */
    long delayBetweenTrialCheck = 1000 * 60 * 2; // 2 min
    private boolean permitted = false;
    private long lastTrialCheck = -1;
    private Boolean isTrialLicense;
    private Class<? extends BinaryProvider> clazz;
    private String endpoint;
    private AddonsManager addonsManager;

    public EnterpriseBinaryProviderProtector(@Nonnull Class<? extends BinaryProvider> clazz, String endpoint) {
        this.clazz = clazz;
        this.endpoint = endpoint;
        // The AddonsManager is fetched from the application context once, so the context must be
        // ready when this object is built.
        this.addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
    }

    @Override
    public void assertPermitted(String errorMessage) {

        // Re-check the trial license at most once per delay period
        if (isTrialLicense == null || System.currentTimeMillis() > (lastTrialCheck + delayBetweenTrialCheck)) {
            isTrialLicense = addonsManager.isTrialLicense();
            lastTrialCheck = System.currentTimeMillis();
            permitted = isTrialLicense;
        }

        // If trial check passed
        if (permitted) {
            return;
        }

        // Else, proceed with regular checks
        if (addonsManager.isHaLicensed() || addonsManager.isEdgeLicensed() || isAol()) {
            permitted = true;
        } else if (isPro(addonsManager) || isJCR(addonsManager)) {
            // Runs before permitted is set, so a thrown exception leaves permitted false and the
            // next call repeats the checks.
            validateProviders();
            permitted = true;
        } else {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Whether the AOL addon is supported
     */
    private boolean isAol() {
        return addonsManager.isAddonSupported(AddonType.AOL);
    }

    private void validateProviders() {
        // The restricted-class test runs first, so a restricted class is reported by name even
        // when its endpoint would also be illegal.
        if (isRestrictedProvider()) {
            String providerName = clazz != null ? clazz.getSimpleName() : "Provider";
            throw new IllegalStateException(
                    providerName + " is not available in Artifactory " + addonsManager.getArtifactoryRunningMode().name() + " edition"
            );
        } else if (!isLegalEndpoint()) {
            throw new IllegalStateException(
                    "Illegal endpoint: '" + endpoint + "'. This endpoint is not supported");
        }
    }

    private boolean isAzureBinaryProvider() {
        return clazz == AzureBlobStorageBinaryProvider.class;
    }

    private boolean isAwsBinaryProvider() {
        return clazz == S3JetS3tBinaryProvider.class || clazz == S3AwsBinaryProvider.class;
    }

    boolean isLegalEndpoint() {
        // A blank endpoint passes, and so does any class outside the three cloud families (the
        // final return).
        if (StringUtils.isBlank(endpoint)) {
            // A blank endpoint is treated as legal
            return true;
        } else if (isAwsBinaryProvider()) {
            return StringUtils.endsWith(PathUtils.trimTrailingSlashes(endpoint), S3_VALID_ENDPOINT);
        } else if (isGcpBinaryProvider()) {
            return StringUtils.equals(PathUtils.trimTrailingSlashes(endpoint), GOOGLE_VALID_ENDPOINT);
        } else if (isAzureBinaryProvider()) {
            return StringUtils.endsWith(PathUtils.trimTrailingSlashes(endpoint), AZURE_VALID_ENDPOINT);
        }
        return true;
    }

    boolean isGcpBinaryProvider() {
        return clazz == GoogleCloudBinaryProvider.class || clazz == GoogleJets3tBinaryProvider.class;
    }

    boolean isRestrictedProvider() {
        return clazz == RemoteBinaryProvider.class
                || clazz == HdfsBinaryProvider.class
                || clazz == ShardingBinaryProviderImpl.class
                || clazz == ClusterShardingBinaryProvider.class;

    }

    boolean isPro(AddonsManager addonsManager) {
        // Pro needs an installed license, whereas isJCR below checks only the running mode.
        return addonsManager.getArtifactoryRunningMode().isPro() && addonsManager.isLicenseInstalled();
    }

    boolean isJCR(AddonsManager addonsManager) {
        return addonsManager.getArtifactoryRunningMode().isJCR();
    }
}
