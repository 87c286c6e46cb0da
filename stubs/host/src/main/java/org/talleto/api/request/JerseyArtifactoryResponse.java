// Stand-in for the server core: the response of a download made for a REST call, under the name the later parts use
// (the same as org.talleto.rest.response.JerseyArtifactoryResponse).
package org.talleto.api.request;

public class JerseyArtifactoryResponse extends org.talleto.rest.response.JerseyArtifactoryResponse {
}
