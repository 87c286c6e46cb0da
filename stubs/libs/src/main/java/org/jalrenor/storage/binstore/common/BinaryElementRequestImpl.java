// Stand-in for the maker's binary-store library: a request for a binary by checksum; length -1 when unknown.
package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;

public class BinaryElementRequestImpl extends BinaryElementImpl implements BinaryElementRequest {

    private final BinaryProvidersResponseMap response = new BinaryProvidersResponseMap();

    public BinaryElementRequestImpl(String sha1) {
        this(sha1, new HashMap<>());
    }

    public BinaryElementRequestImpl(String sha1, Map<String, String> headers) {
        super(sha1, null, null, -1);
        setHeaders(headers);
    }

    public BinaryElementRequestImpl(String sha1, String sha2, String md5, long length) {
        super(sha1, sha2, md5, length);
    }

    public BinaryElementRequestImpl(BinaryElement element) {
        this(element.getSha1(), element.getSha2(), element.getMd5(), element.getLength());
    }

    @Override
    public BinaryProvidersResponseMap response() {
        return response;
    }
}
