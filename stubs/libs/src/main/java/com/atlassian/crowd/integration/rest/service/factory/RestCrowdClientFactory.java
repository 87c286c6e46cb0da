// Stand-in for the Crowd client library (not on Maven Central): makes the client that talks to a Crowd server's REST API.
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

public class RestCrowdClientFactory {

    public CrowdClient newInstance(ClientProperties clientProperties) {
        return new RestCrowdClient(clientProperties);
    }
}
