// Stand-in for the server core: the body of a request that adds a trusted key.
package org.talleto.api.rest.keys;

import lombok.Data;

@Data
public class TrustedKeyRequest {

    private String alias;
    private String trustedKey;
}
