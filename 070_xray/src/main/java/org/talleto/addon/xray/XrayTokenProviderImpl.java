package org.talleto.addon.xray;

import java.util.Collections;

import org.jalrenor.xray.client.http.auth.XrayTokenProvider;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.security.access.AccessService;

/**
 * Gives the Xray client an access token of this server to send to Xray in place of a user and password.
 */
class XrayTokenProviderImpl implements XrayTokenProvider {

    private static final long TOKEN_EXPIRY_SECS = 3600L;

    private final AccessService accessService;

    XrayTokenProviderImpl(AccessService accessService) {
        this.accessService = accessService;
    }

    /**
     * A token with this server's service id as its subject, for any Xray ("jfxr@*"), valid for an hour.
     */
    @Override
    public String createToken() {
        GenericTokenSpec tokenSpec = GenericTokenSpec.create(accessService.getArtifactoryServiceId().getFormattedName())
                .expiresIn(TOKEN_EXPIRY_SECS);
        tokenSpec.audience(Collections.singletonList("jfxr@*"));
        tokenSpec.scope(Collections.singletonList("applied-permissions/admin"));
        return accessService.createToken(tokenSpec).getTokenValue();
    }

    /**
     * The token carries nothing of the client's configuration.
     */
    @Override
    public void reloadConfig(XrayConfig config) {
    }

    @Override
    public void close() {
    }
}
