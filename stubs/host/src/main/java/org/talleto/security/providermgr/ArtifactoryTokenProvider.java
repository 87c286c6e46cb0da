// Stand-in for the server core: hands out tokens for logins, one a cache key, made by the key's provider
// (errors are not kept).
package org.talleto.security.providermgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.springframework.stereotype.Component;

@Component
public class ArtifactoryTokenProvider {
    private final Map<ArtifactoryCacheKey, AuthenticationModel> tokens = new ConcurrentHashMap<>();

    public OauthModel getToken(ArtifactoryCacheKey key) {
        AuthenticationModel cached = tokens.get(key);
        if (cached != null) {
            return cached;
        }
        OauthModel model = key.getProviderMgr().fetchTokenFromProvider();
        if (model instanceof AuthenticationModel) {
            tokens.put(key, (AuthenticationModel) model);
        }
        return model;
    }
}
