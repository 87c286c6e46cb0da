package org.jalrenor.xray.client.http.auth;

import org.jalrenor.xray.client.exception.XrayLoginException;
import org.jalrenor.xray.client.models.config.XrayConfig;

/**
 * Interface to create and provide an authentication token to the consumer
 */
public interface XrayTokenProvider {

    /**
     * get an authentication token from Xray based on the username/password that is provided in the config
     *
     * @return authentication token
     * @throws XrayLoginException if the token could not be obtained
     */
    String createToken() throws XrayLoginException;

    /**
     * reconfigure the entity based off the config provided
     */
    void reloadConfig(XrayConfig config);

    /**
     * Declares no checked exception, so implementations must deal with failures while closing
     * themselves.
     */
    void close();
}
