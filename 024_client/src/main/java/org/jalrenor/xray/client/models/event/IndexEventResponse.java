/*
 * Wraps the body returned for an index event as a single string, reachable through getBody and
 * setBody, on top of the common response base.
 */
package org.jalrenor.xray.client.models.event;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

// IndexEventResponse is just an xray response
public class IndexEventResponse extends XrayResponseBase {
    /**
     * The JSON key "info" maps onto this field; the no-arg constructor sets it to an empty string
     * rather than null.
     */
    @JsonProperty("info")
    private String indexStatus;

    public IndexEventResponse(String body) {
        this.indexStatus = body;
    }

    public IndexEventResponse() {
        this.indexStatus = "";
    }


    public String getBody() {
        return indexStatus;
    }

    public void setBody(String body) {
        this.indexStatus = body;
    }
}
