// Stand-in for the maker's binary-store library: the base of the providers over a cloud object store.
package org.jalrenor.storage.binstore.providers.base;

public abstract class CloudBinaryProvider extends BinaryProviderBase {
}
