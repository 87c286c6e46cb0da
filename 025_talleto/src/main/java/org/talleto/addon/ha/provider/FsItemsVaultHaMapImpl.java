/*
 * Hands out locks for repository paths by delegating to the given LockProvider and pairing the
 * returned LockWrapper with the path in a LockEntryId.
 */
package org.talleto.addon.ha.provider;

import javax.annotation.Nonnull;

import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.lock.FsItemsVault;
import org.talleto.storage.fs.lock.LockEntryId;
import org.talleto.storage.fs.lock.provider.LockProvider;
import org.talleto.storage.fs.lock.provider.LockWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FsItemsVaultHaMapImpl implements FsItemsVault {
    private static final Logger log = LoggerFactory.getLogger(FsItemsVaultHaMapImpl.class);

    private LockProvider lockProvider;

    public FsItemsVaultHaMapImpl(LockProvider lockProvider) {
        this.lockProvider = lockProvider;
    }

    @Nonnull
    @Override
    public LockEntryId getLock(RepoPath repoPath) {
        try {
            log.trace("Getting lock for {}",repoPath);
            LockWrapper lock = lockProvider.getLock(repoPath);
            return new LockEntryId(lock, repoPath);
        }catch (Exception e) {
            // Any exception from the provider is rethrown as IllegalStateException naming the
            // path, so callers get either a lock entry or an unchecked exception, never null.
            throw new IllegalStateException("Could not get lock from vault for "+repoPath, e);
        }
    }
}
