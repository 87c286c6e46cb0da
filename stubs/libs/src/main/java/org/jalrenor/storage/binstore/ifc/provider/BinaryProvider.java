// Stand-in for the maker's binary-store library: a store of binaries by checksum (one link of the chain).
package org.jalrenor.storage.binstore.ifc.provider;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

public interface BinaryProvider {

    /**
     * Each provider asked adds its answer to the request's response map, which is returned.
     */
    @Nonnull
    BinaryProvidersResponseMap exists(BinaryElementRequest request);

    /**
     * The binary's content; BinaryNotFoundException when no provider down the chain holds it.
     */
    @Nonnull
    InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException;

    /**
     * Stores the content and answers its checksums and length.
     */
    @Nonnull
    BinaryElement addStream(BinaryStream binaryStream) throws IOException;

    boolean delete(BinaryElementRequest request);

    @Nonnull
    StorageInfo getStorageInfo();
}
