/*
 * JAX-RS resource mounted at "cran". It offers a reindex endpoint for local repositories and a
 * sub-resource locator that picks an upload handler by repository type. Prototype scope gives each
 * Spring lookup its own instance. Every instance uses the autowired repository service to resolve
 * keys.
 */
package org.talleto.addon.cran.rest;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.cran.CranAddon;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cran.CranWorkContext;
import org.jalrenor.repomd.cran.resource.CranLocalRepoHandler;
import org.jalrenor.repomd.cran.resource.CranRepoHandler;
import org.jalrenor.repomd.cran.resource.CranSubResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Path("cran")
public class CranResource {
	private static final Logger log = LoggerFactory.getLogger(CranResource.class);

	@Autowired
	private PermissionHelper permissionHelper;

	@Autowired
	private AddonsManager addonsManager;

	@Autowired
	private InternalRepositoryService repoService;

	/**
	 * Reindexes a local repository. async=1 runs it asynchronously; any other value, including the
	 * int default of 0 when the parameter is absent, runs it synchronously.
	 */
	@POST
	@Path("reindex/{repoKey}")
	@Produces(MediaType.TEXT_PLAIN)
	@RolesAllowed({"admin", "user", "ha"})
	public Response recalculateCranMetaData(@PathParam(CranResourceConstant.REPO_KEY) String repoKey,
			@QueryParam(CranResourceConstant.PARAM_ASYNC) int async) {
		log.debug("CRAN reindexing of '{}' requested", repoKey);
		// Validation runs before the permission check, so a blank, missing or non-local key fails
		// with 400 or 404 before MANAGE is checked.
		verifyValidRepository(repoKey);
		boolean indexAsync = async == 1;
		permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);

		CranAddon cranAddon = addonsManager.addonByType(CranAddon.class);
		cranAddon.reindexRepo(repoKey, indexAsync);
		return Response.status(200).build();
	}

	/**
	 * The checks run in order: local, then remote (including cache), then virtual. The Repo
	 * context is built before the type is known and is passed to every handler kind.
	 */
	@Path("{repoKey}")
	public CranSubResource handle(
			@PathParam(CranResourceConstant.REPO_KEY) String repoKey) {
		CranRepositoryTypeHandler typeHelper = new CranRepositoryTypeHandler(repoService);
		Repo<CranWorkContext> cranRepoContext = CranRepositoryTypeHandler.createCranRepoContext(repoKey);
		CranRepoHandler repoHandler;
		if (typeHelper.isLocal(repoKey)) {
			repoHandler = new CranLocalRepoHandler(cranRepoContext);
		} else if (typeHelper.isRemote(repoKey)) {
			repoHandler = new CranRemoteRepoHandler();
		} else if (typeHelper.isVirtual(repoKey)) {
			repoHandler = new CranVirtualRepoHandler(repoService, repoKey);
		} else {
			log.error("Unsupported CRAN repository request for '{}'", repoKey);
			// Keys that are not CRAN repositories of any of the three kinds get no sub-resource.
			return null;
		}
		return new CranSubResource(cranRepoContext, repoHandler);
	}

	/**
	 * A blank key gives 400. A key that exists but is not local, for example a remote or virtual
	 * repository, also gives 400. A key that does not exist gives 404.
	 */
	private void verifyValidRepository(String repoKey) {
		if (StringUtils.isBlank(repoKey)) {
			throw new BadRequestException("Missing repository. This operation cannot be performed without a " +
					"repository key.");
		}
		LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(repoKey);
		if (descriptor == null) {
			if (repoService.repositoryByKey(repoKey) != null) {
				throw new BadRequestException("This operation can only be performed on local repositories.");
			} else {
				throw new NotFoundException("Repository not found: " + repoKey);
			}
		}
	}
}
