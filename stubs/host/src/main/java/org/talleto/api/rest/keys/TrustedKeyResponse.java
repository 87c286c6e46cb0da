// Stand-in for the server core: a trusted key as the REST API answers it.
package org.talleto.api.rest.keys;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(setterPrefix = "set")
public class TrustedKeyResponse {

    private String kid;
    private String trustedKey;
    private String fingerprint;
    private String alias;
    private long issued;
    private String issuedBy;
    private long expiry;
}
