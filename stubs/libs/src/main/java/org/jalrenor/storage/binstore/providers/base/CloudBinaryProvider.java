// Stand-in for the maker's binary-store library: the base of the providers over a cloud object store.
package org.jalrenor.storage.binstore.providers.base;

public abstract class CloudBinaryProvider extends BinaryProviderBase {

    /**
     * The address of the object store the provider talks to (param endpoint; a provider may answer its client's).
     */
    public String getEndpoint() {
        return getParam("endpoint");
    }
}
