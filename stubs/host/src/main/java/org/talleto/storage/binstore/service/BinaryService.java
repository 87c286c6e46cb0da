// Stand-in for the server core: the binary store, which keeps the content of every stored file by checksum in the
// chain of binary providers built at start from the binary-store configuration.
package org.talleto.storage.binstore.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

public interface BinaryService {

    /**
     * Stores the content through the chain (read to its end and closed) and answers its checksums and length.
     */
    BinaryElement addBinary(InputStream in) throws IOException;

    /**
     * The content of the binary, read through the chain; BinaryNotFoundException when no provider holds it.
     */
    InputStream getBinary(String sha1) throws BinaryNotFoundException;

    /**
     * Whether a provider of the chain holds the binary.
     */
    boolean exists(String sha1);

    /**
     * Notes that the owner (a path of a repository) holds the binary.
     */
    void addReference(String sha1, String owner);

    /**
     * The owner no longer holds the binary; after the last owner the binary is deleted from the chain.
     */
    void removeReference(String sha1, String owner);

    /**
     * The owners of the binary (empty when none).
     */
    Set<String> getReferences(String sha1);

    /**
     * The binary store as its providers see it (the chain's top: getFirstBinaryProvider()).
     */
    BinaryProviderManager getBinaryProviderManager();
}
