// Stand-in for the server core: the binary store's settings, each with the name a provider reads it by in binarystore.xml.
package org.talleto.environment;

public class BinaryStoreProperties {

    public enum Key {
        binaryProviderS3CloudFrontDomainName("cloudFrontDomainName"),
        binaryProviderS3CloudFrontKeyPairId("cloudFrontKeyPairId"),
        binaryProviderS3CloudFrontPrivateKey("cloudFrontPrivateKey");

        private final String providerKey;

        Key(String providerKey) {
            this.providerKey = providerKey;
        }

        /**
         * The param name of the setting in a provider's binarystore.xml element.
         */
        public String getProviderKey() {
            return providerKey;
        }
    }
}
