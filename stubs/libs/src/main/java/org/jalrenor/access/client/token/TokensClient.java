// Stand-in for the maker's access client: the token calls of an access client (checking a token).
package org.jalrenor.access.client.token;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientException;

public class TokensClient {

    private final AccessClient accessClient;

    public TokensClient(AccessClient accessClient) {
        this.accessClient = accessClient;
    }

    /**
     * The token when it is signed by a trusted key, not expired and meant for this service; else the reason why not.
     */
    public TokenVerifyResult verify(String tokenValue) {
        try {
            return TokenVerifyResult.success(accessClient.authenticate(tokenValue));
        } catch (AccessClientException e) {
            return TokenVerifyResult.failure(e.getMessage());
        }
    }
}
