/*
 * Works out whether a repository key names a local, remote or virtual CRAN repository by looking
 * up the matching descriptor kind. It also builds the Repo context that the resource and the
 * virtual handler pass to the CRAN handlers.
 */
package org.talleto.addon.cran.rest;

import org.talleto.addon.cran.repomd.CranArtifactoryService;
import org.talleto.addon.cran.repomd.CranPackageWorkContext;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cran.CranWorkContext;

class CranRepositoryTypeHandler {
	private RepositoryService repoService;

	CranRepositoryTypeHandler(RepositoryService repoService) {
		this.repoService = repoService;
	}

	boolean isLocal(String repoKey) {
		LocalRepoDescriptor localRepoDescriptor = repoService.localRepoDescriptorByKey(repoKey);
		return isPypiSupported(localRepoDescriptor);
	}

	/**
	 * Cache repositories count as remote. They are found through the local-or-cached lookup, and
	 * the isCache check keeps plain local CRAN repositories out.
	 */
	boolean isRemote(String repoKey) {
		RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
		LocalRepoDescriptor localOrCachedDescriptor = repoService.localOrCachedRepoDescriptorByKey(repoKey);
		return (isPypiSupported(remoteRepoDescriptor)) ||
				(isPypiSupported(localOrCachedDescriptor) && localOrCachedDescriptor.isCache());
	}

	boolean isVirtual(String repoKey) {
		VirtualRepoDescriptor localRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
		return isPypiSupported(localRepoDescriptor);
	}

	/**
	 * The descriptor is null when the key is unknown or names a different kind of repository. The
	 * type must equal CRAN exactly.
	 */
	private boolean isPypiSupported(RepoDescriptor descriptor) {
		return descriptor != null && descriptor.getType().equals(RepoType.CRAN);
	}

	/**
	 * Each call builds a new work context and service for the given key. The virtual handler calls
	 * this with the default deployment repository's key, not the virtual key.
	 */
	static Repo<CranWorkContext> createCranRepoContext(String repoKey) {
		RepoPath repoPath = RepoPathFactory.create(repoKey);
		CranPackageWorkContext cranPackageWorkContext = new CranPackageWorkContext(repoPath);
		return new CranArtifactoryService(cranPackageWorkContext, repoKey);
	}
}
