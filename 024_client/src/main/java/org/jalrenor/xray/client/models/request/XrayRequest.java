package org.jalrenor.xray.client.models.request;

/**
 * A request body that the client sends to Xray as JSON.
 */
public interface XrayRequest {
}
