/*
 * Sends uploads to a virtual CRAN repository on to that virtual repository's default deployment
 * local repository. Each upload method wraps its call in a lambda. delegateToLocalIfPossible finds
 * the target key, builds a new CranLocalRepoHandler for it and runs the lambda on that handler.
 * The virtual descriptor is read on each upload, so a change to the default deployment repository
 * applies to the next request.
 */
package org.talleto.addon.cran.rest;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.BadRequestException;
import org.jalrenor.repomd.cran.resource.CranLocalRepoHandler;
import org.jalrenor.repomd.cran.resource.CranRepoHandler;

public class CranVirtualRepoHandler implements CranRepoHandler {

	private InternalRepositoryService repoService;
	private String repoKey;

	CranVirtualRepoHandler(InternalRepositoryService repoService, String repoKey) {
		this.repoService = repoService;
		this.repoKey = repoKey;
	}

	@Override
	public Response uploadSourceToTempFolder(InputStream inputStream) {
		// The lambda captures the stream. Nothing reads it until a local target has been found.
		return delegateToLocalIfPossible(handler -> handler.uploadSourceToTempFolder(inputStream));
	}

	@Override
	public Response uploadBinaryToTempFolder(String distribution, String rVersion, InputStream inputStream) {
		return delegateToLocalIfPossible(handler -> handler.uploadBinaryToTempFolder(distribution, rVersion,
				inputStream));
	}

	/**
	 * Find a local repository that will accept the cran deployment and deploy it to that repository.
	 */
	private Response delegateToLocalIfPossible(CranHandlerExecutor handlerExecutor) {
		// The descriptor is looked up on every upload, not stored when the handler is built.
		VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
		LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
		// With no default deployment repository, the request fails with 400 before the upload
		// stream is read.
		if (defaultDeploymentRepo == null) {
			throw new BadRequestException(
					"Unable to upload into a virtual repository without default local deployment configured.");
		}
		String localKey = defaultDeploymentRepo.getKey();

		CranLocalRepoHandler handler = new CranLocalRepoHandler(
				CranRepositoryTypeHandler.createCranRepoContext(localKey));
		return handlerExecutor.execute(handler);
	}

	/**
	 * A single-method interface, so each upload method can pass its call to the local handler as a
	 * lambda.
	 */
	private interface CranHandlerExecutor {
		Response execute(CranLocalRepoHandler handler);
	}
}
