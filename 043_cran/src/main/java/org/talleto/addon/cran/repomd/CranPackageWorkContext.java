/*
 * Lets the generic package work context, which holds only a repository path, serve as a CRAN work
 * context without adding state or behavior.
 */
package org.talleto.addon.cran.repomd;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.cran.CranWorkContext;

/**
 * A CRAN specific work context.
 */
public class CranPackageWorkContext extends PackageWorkContext implements CranWorkContext {
	public CranPackageWorkContext(RepoPath repoPath) {
		super(repoPath);
	}
}
