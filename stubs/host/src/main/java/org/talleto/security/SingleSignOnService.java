// Stand-in for the server core: the single sign-on service (its implementation is 065's openid/SingleSignOnServiceImpl).
package org.talleto.security;

import java.util.Map;
import java.util.Optional;

import org.talleto.api.security.access.CreatedTokenInfo;
import org.jalrenor.access.token.JwtAccessToken;

public interface SingleSignOnService {

    String createAccessTokenForUri(String callerServiceId, String serviceUrl, String subject);

    Optional<JwtAccessToken> extractAndVerifyToken(String redirectUrlToken);

    Optional<String> extractRedirectUrlFromToken(JwtAccessToken jwtAccessToken);

    Optional<String> extractServiceIdFromToken(JwtAccessToken jwtAccessToken);

    Map<String, String> extractExtraOpenidParameters(JwtAccessToken jwtAccessToken);

    CreatedTokenInfo verifyTokenAndAppendStateParamToToken(String clientId, String state, String redirectUriAccessToken);

    CreatedTokenInfo verifyTokenAndCreateIdToken(String encryptedAccessToken);

    String getRedirectTargetUrlWithToken(String username, UserInfo userInfo, String redirectUrl,
            Map<String, String> extraOpenidArgs);
}
