// Stand-in for the maker's binary-store library: the end of the chain: holds nothing.
package org.jalrenor.storage.binstore.providers.base;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

public class EmptyBinaryProvider extends BinaryProviderBase {

    @Nonnull
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        return request.response();
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        throw new BinaryNotFoundException("Binary with SHA-1 " + request.getSha1() + " not found in any provider");
    }

    /**
     * Nothing stores below here: the content is read through (so its checksums are known) and dropped.
     */
    @Nonnull
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        try (InputStream in = binaryStream.getStream()) {
            in.transferTo(java.io.OutputStream.nullOutputStream());
        }
        return binaryStream.getBinaryElement();
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        return true;
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean canGenerateRedirection(BinaryElementRequest request) {
        return false;
    }

    @Override
    public String getSignedUrl(BinaryElementRequest request) {
        return null;
    }
}
