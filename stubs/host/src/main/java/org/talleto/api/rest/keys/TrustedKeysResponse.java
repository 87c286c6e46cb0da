// Stand-in for the server core: the list of trusted keys as the REST API answers it.
package org.talleto.api.rest.keys;

import java.util.ArrayList;
import java.util.List;

public class TrustedKeysResponse {

    private List<TrustedKeyResponse> keys = new ArrayList<>();

    public TrustedKeysResponse keys(List<TrustedKeyResponse> keys) {
        this.keys = keys;
        return this;
    }

    public List<TrustedKeyResponse> getKeys() {
        return keys;
    }
}
