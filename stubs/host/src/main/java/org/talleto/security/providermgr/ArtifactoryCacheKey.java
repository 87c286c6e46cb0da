// Stand-in for the server core: the key under which a token provider keeps a login's token (user, Authorization
// header, repository); it names the provider that makes the token.
package org.talleto.security.providermgr;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

public abstract class ArtifactoryCacheKey {
    protected final String user;
    protected final String basicauth;
    protected final String repoKey;
    protected final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;

    public ArtifactoryCacheKey(String user, String basicauth, String repoKey,
                               AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
        this.user = user;
        this.basicauth = basicauth;
        this.repoKey = repoKey;
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    public String getUser() {
        return user;
    }

    public String getBasicauth() {
        return basicauth;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public abstract ProviderMgr getProviderMgr();

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArtifactoryCacheKey)) {
            return false;
        }
        ArtifactoryCacheKey that = (ArtifactoryCacheKey) o;
        return Objects.equals(user, that.user) && Objects.equals(basicauth, that.basicauth)
                && Objects.equals(repoKey, that.repoKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, basicauth, repoKey);
    }
}
