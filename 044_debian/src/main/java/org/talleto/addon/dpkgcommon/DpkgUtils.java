package org.talleto.addon.dpkgcommon;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.security.debian.DebianSettings;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.security.crypto.CryptoHelper;

/**
 * What the dpkg repositories (Debian, Opkg) share: the server's signing key and passphrase, artifact paths, cached
 * index files to fetch again.
 */
public abstract class DpkgUtils {
    private static final Logger log = LoggerFactory.getLogger(DpkgUtils.class);

    /**
     * The server's private signing key (armored), from the GPG key store; null when none is installed.
     */
    public static String getPrivateKey() {
        GpgKeyStore keyStore = ContextHelper.get().beanForType(GpgKeyStore.class);
        if (keyStore == null || !keyStore.hasPrivateKey()) {
            return null;
        }
        try {
            return keyStore.getPrivateKey();
        } catch (IOException e) {
            log.warn("Could not read the signing key: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Signs with the given passphrase, else with the one saved in the configuration (Debian settings).
     */
    public static void updateSigningPassword(DpkgWorkContext context, String passphrase) {
        if (StringUtils.isNotBlank(passphrase)) {
            context.setSigningPassword(passphrase);
            return;
        }
        DebianSettings settings = ContextHelper.get().beanForType(CentralConfigService.class).getDescriptor()
                .getSecurity().getDebianSettings();
        if (settings != null && StringUtils.isNotBlank(settings.getPassphrase())) {
            context.setSigningPassword(CryptoHelper.decryptIfNeeded(settings.getPassphrase()));
        }
    }

    public static RepoPath artifactPath(Artifact artifact) {
        return RepoPathFactory.create(artifact.getRepoId(), artifact.getPath());
    }

    /**
     * Milliseconds since the start.
     */
    public static long time(long start) {
        return System.currentTimeMillis() - start;
    }

    /**
     * Makes the cached index file at the path expire (fetched again on its next request), unless it is the resource
     * just downloaded.
     */
    public static void zapFile(RepositoryService repoService, RepoResourceInfo downloaded, RepoPath path) {
        if (downloaded != null && path.equals(downloaded.getRepoPath())) {
            return;
        }
        if (repoService.exists(path)) {
            log.debug("Zapping {}", path);
            repoService.zap(path);
        }
    }
}
