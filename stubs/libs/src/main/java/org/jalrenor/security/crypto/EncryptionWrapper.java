// Stand-in for the maker's crypto library: encrypts and decrypts values with the server's key.
package org.jalrenor.security.crypto;

public interface EncryptionWrapper {

    String encryptIfNeeded(String value);

    DecryptionStatusHolder decryptIfNeeded(String value);

    /**
     * A decrypted value, and whether it was encrypted.
     */
    class DecryptionStatusHolder {
        private final String decryptedData;
        private final boolean decrypted;

        public DecryptionStatusHolder(String decryptedData, boolean decrypted) {
            this.decryptedData = decryptedData;
            this.decrypted = decrypted;
        }

        public String getDecryptedData() {
            return decryptedData;
        }

        public boolean isDecrypted() {
            return decrypted;
        }
    }
}
