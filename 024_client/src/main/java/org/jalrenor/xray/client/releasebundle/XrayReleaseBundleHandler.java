/*
 * Single lookup that turns a status request into a release bundle status; HTTP failures surface as
 * HttpResponseException.
 */
package org.jalrenor.xray.client.releasebundle;

import org.apache.http.client.HttpResponseException;
import org.jalrenor.xray.client.models.releasebundle.ReleaseBundleStatus;
import org.jalrenor.xray.client.models.releasebundle.ReleaseBundleStatusRequest;

public interface XrayReleaseBundleHandler {

    ReleaseBundleStatus getReleaseBundleStatus(ReleaseBundleStatusRequest statusRequest) throws HttpResponseException;
}
