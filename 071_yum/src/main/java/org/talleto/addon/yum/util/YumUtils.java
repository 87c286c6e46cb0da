/*
 * Stateless helpers for Yum metadata work, all reading from the global context.
 * getEffectivePassphrase picks the signing passphrase, and isPassphraseValid checks it against the
 * GPG key store. getRpmMetadataWriter builds a metadata writer in the temp work dir, with keys
 * attached only when signing is requested and both keys can be read. getRequestContextForIndex
 * wraps an index path in an internal download request that does not follow redirects.
 */
package org.talleto.addon.yum.util;

import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.addon.yum.RpmRepoMetadataWriterWithExecutorContext;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.security.signingkeys.SigningKeysSettings;
import org.talleto.repo.RepoPath;
import org.talleto.request.DownloadRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for Yum addon.
 */
@UtilityClass
public class YumUtils {

    private static final Logger log = LoggerFactory.getLogger(YumUtils.class);

    /**
     * Gets the "effective" passphrase used to retrieve the private key for signing.
     * The user might provide a passphrase that overrides the default passphrase as
     * defined in the security settings.
     *
     * @param eventPassphrase The passphrase provided by the user (via the UI/API call)
     * @return the effective passphrase
     */
    @Nonnull
    public static String getEffectivePassphrase(@Nullable String eventPassphrase) {
        ArtifactoryContext context = ContextHelper.get();

        // A null, empty or whitespace-only user passphrase falls through to the configured one. A
        // non-blank one is returned as given and is never passed through decryption.
        if (StringUtils.isNotBlank(eventPassphrase)) {
            return eventPassphrase;
        }

        CentralConfigDescriptor descriptor = ContextHelper.get().getCentralConfig().getDescriptor();
        SigningKeysSettings signingKeysSettings = descriptor.getSecurity().getSigningKeysSettings();
        if (signingKeysSettings != null && signingKeysSettings.getPassphrase() != null) {
            // The configured passphrase may be stored encrypted, so it is passed through
            // decryptIfNeeded with the home before use.
            return CryptoHelper.decryptIfNeeded(context.getArtifactoryHome(), signingKeysSettings.getPassphrase());
        }

        // With neither a user nor a configured passphrase, an empty string is returned instead of
        // null, which keeps the @Nonnull contract.
        return "";
    }

    /**
     * Is passphrase valid for Yum Signature verification
     *
     * @param passphrase The passphrase provided by the user
     * @return the true if passphrase is valid
     */
    public static boolean isPassphraseValid(@Nonnull String passphrase) {
        GpgKeyStore gpgKeyStore = ContextHelper.get().beanForType(GpgKeyStore.class);
        // The checks short-circuit: verify runs only when both a public and a private key exist,
        // and a missing key gives false.
        return gpgKeyStore.hasPublicKey() &&
                gpgKeyStore.hasPrivateKey() &&
                gpgKeyStore.verify(passphrase);
    }

    public static RpmRepoMetadataWriterWithExecutorContext getRpmMetadataWriter(@Nullable String decryptedPassphrase,
                                                                                boolean sign, @Nullable RepoDescriptor repoDescriptor) {
        GpgKeyStore gpgKeyStore = ContextHelper.get().beanForType(GpgKeyStore.class);

        Path tempDirPath = ArtifactoryHome.get().getTempWorkDir().toPath();
        RpmRepoMetadataWriterWithExecutorContext rpmIndexerContext;
        // When sign is false, the passphrase argument is ignored and the writer gets null keys.
        if (sign) {
            try {
                rpmIndexerContext = new RpmRepoMetadataWriterWithExecutorContext(tempDirPath,
                        gpgKeyStore.getPublicKey(),
                        gpgKeyStore.getPrivateKey(),
                        repoDescriptor);
                rpmIndexerContext.setSigningPassword(decryptedPassphrase);
            } catch (IOException e) {
                log.error("Exception caught while trying to read public/private keys from disk", e);
                rpmIndexerContext = new RpmRepoMetadataWriterWithExecutorContext(tempDirPath, null, null, repoDescriptor);
            }
        } else {
            rpmIndexerContext = new RpmRepoMetadataWriterWithExecutorContext(tempDirPath, null, null, repoDescriptor);
        }
        return rpmIndexerContext;
    }

    public static DownloadRequestContext getRequestContextForIndex(RepoPath indexPath) {
        // Redirects are disabled for this internal request, so the index is fetched from the given
        // path only.
        return new DownloadRequestContext(InternalRequestFactory.createInternalRequestDisableRedirect(indexPath));
    }
}
