/*
 * Repository handler for remote and cache CRAN repositories. Both upload operations throw
 * UnsupportedOperationException, so no deployment ever reaches a temporary folder.
 */
package org.talleto.addon.cran.rest;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.cran.resource.CranRepoHandler;

public class CranRemoteRepoHandler implements CranRepoHandler {

	@Override
	public Response uploadSourceToTempFolder(InputStream inputStream) {
		throw new UnsupportedOperationException("Cannot deploy to a remote repository");
	}

	@Override
	public Response uploadBinaryToTempFolder(String distribution, String rVersion, InputStream inputStream) {
		throw new UnsupportedOperationException("Cannot deploy to a remote repository");
	}
}
