// Stand-in for the server core: the service id of this server, made of its server id, and the access tokens it
// issued (kept in memory for the life of the process); the access client signs and checks JWT access tokens with
// the key pair under <home>/access/etc/keys.
package org.talleto.security.access;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.UserTokenSpec;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public class AccessServiceImpl implements AccessService {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private AccessClientImpl accessClient;
    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public ServiceId getArtifactoryServiceId() {
        return new ServiceId("talleto", ContextHelper.get().getServerId());
    }

    @Override
    public synchronized AccessClient getAccessClient() {
        if (accessClient == null) {
            // this context's server (a test may run two)
            ArtifactoryContext context = (ArtifactoryContext) applicationContext;
            accessClient = new AccessClientImpl(
                    new org.jalrenor.access.common.ServiceId("talleto", context.getServerId()),
                    new File(context.getArtifactoryHome().getHomeDir(), "access/etc/keys"));
        }
        return accessClient;
    }

    @Override
    public CreatedTokenInfo createToken(UserTokenSpec tokenSpec, boolean skipStatusCheck) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, tokenSpec.getUsername());
        return new CreatedTokenInfo(token, tokenSpec.getExpiresIn(), String.join(" ", tokenSpec.getScope()));
    }

    @Override
    public void revokeToken(String tokenValue) {
        if (tokenValue == null || tokens.remove(tokenValue) == null) {
            throw new IllegalArgumentException("No such token");
        }
    }

    @Override
    public String extractSubjectUsername(String tokenValue) {
        String username = tokenValue == null ? null : tokens.get(tokenValue);
        if (username == null) {
            throw new IllegalArgumentException("No such token");
        }
        return username;
    }
}
