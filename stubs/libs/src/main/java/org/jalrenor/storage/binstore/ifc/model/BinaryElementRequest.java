// Stand-in for the maker's binary-store library: a request for a stored binary by its checksum, with the headers that travel with it.
package org.jalrenor.storage.binstore.ifc.model;

public interface BinaryElementRequest extends BinaryElement {

    /**
     * The answers of the providers this request went through (exists), in chain order.
     */
    BinaryProvidersResponseMap response();
}
