package org.talleto.addon.sso.oauth.provider;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.talleto.security.props.auth.model.OauthModel;

public interface OAuthProvider {
    OAuthProviderSettings getSettings();

    /**
     * The symbolic name of the provider configuration
     * 
     * @return String including the provider name
     */
    String getName();

    /**
     * @return Props that will be send to the front-end
     */
    Map<String, String> getProps();

    /**
     * Retrieve the relevant token out of the provider's response and populate
     * the data map with
     * extra data needed to update the relevant user details
     * 
     * @param data
     *            to be populated with relevant data (for example internal data
     *            that artifactory uses and which is needed for the user update)
     * @param rawData
     *            received the data strieam from the provider
     * @return the token that will be presented to the provider in order to
     *         extract user details
     */
    String getToken(Map<String, String> data, InputStream rawData);

    /**
     * Will be populated when the REST API is in use
     * 
     * @param basicAuth
     *            THe basic auth header - the usename is a concatencation on the
     *            provider prefix
     *            as saved on the underlying data - see getName
     */
    OauthModel getCreateOauthTokenModel(String basicAuth);

    /**
     * Populate the data map
     */
    void getApiData(Map<String, String> data, InputStream response);

    Response basicRequest(String method, String path, HttpServletRequest request, SsoLoginModel ssoLoginModel);

    String resolveUserName(Map<String, String> data);

    String getApiUrlQueryParams(Map<String, String> data);

    OAuthProvidersTypeEnum getType();

    void validate(Map<String, String> props, Map<String, String> data);
}
