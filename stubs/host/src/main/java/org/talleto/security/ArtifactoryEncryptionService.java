// Stand-in for the server core: encrypts and decrypts the stored secrets with the master key.
package org.talleto.security;

import org.springframework.stereotype.Service;

@Service
public class ArtifactoryEncryptionService {

    /**
     * Encrypts (or decrypts) the database settings' password; this core keeps no master key
     * ({@link org.talleto.common.ArtifactoryHome#getArtifactoryEncryptionWrapper()}), so they stay as they are.
     */
    public void encryptDecryptDbProperties(boolean encrypt) {
    }
}
