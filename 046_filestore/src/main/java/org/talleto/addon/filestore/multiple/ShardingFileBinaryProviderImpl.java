/*
 * Answers existence checks for a SHA-1 by casting its parent provider to
 * ShardingBinaryProviderImpl and asking it, instead of looking only at this provider's own files.
 */
package org.talleto.addon.filestore.multiple;

import org.talleto.storage.binstore.service.annotation.BinaryProviderClassInfo;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.storage.binstore.service.providers.FileBinaryProviderImpl;

@BinaryProviderClassInfo(nativeName = "sharding-file-system")
public class ShardingFileBinaryProviderImpl extends FileBinaryProviderImpl {

    @Override
    public boolean isFileExists(String sha1) {
        BinaryProviderBase parentBinaryProvider = getParentBinaryProvider();
        // The cast throws ClassCastException when the parent is not a ShardingBinaryProviderImpl.
        ShardingBinaryProviderImpl sharding = (ShardingBinaryProviderImpl) parentBinaryProvider;
        return sharding.exists(sha1);
    }
}
