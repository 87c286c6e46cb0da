/*
 * Contract for storing an uploaded source or binary CRAN package and reporting the outcome as an
 * HTTP response.
 */
package org.jalrenor.repomd.cran.resource;

import java.io.InputStream;

import javax.ws.rs.core.Response;

public interface CranRepoHandler {
    Response uploadSourceToTempFolder(InputStream inputStream);
    Response uploadBinaryToTempFolder(String distribution, String rVersion, InputStream inputStream);
}
