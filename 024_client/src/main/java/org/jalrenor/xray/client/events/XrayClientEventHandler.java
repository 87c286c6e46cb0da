package org.jalrenor.xray.client.events;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;

/**
 * sendIndexEvent returns a parsed response within the given timeout, while scanBuildEvent returns
 * an open response the caller must close.
 */
public interface XrayClientEventHandler {

    /**
     * Index Event to Xray.
     *
     * @param indexEventRequest That contains components details to be indexed.
     */
    IndexEventResponse sendIndexEvent(IndexEventRequest indexEventRequest, long timeout);

    /**
     * Scan build in Xray.
     *
     * @param scanBuildRequest information about the build.
     */
    CloseableHttpResponse scanBuildEvent(ScanBuildRequest scanBuildRequest);
}
