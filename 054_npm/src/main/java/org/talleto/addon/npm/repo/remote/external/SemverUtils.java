/*
 * Strategy for choosing, from a set of git refs, the ref that satisfies a semver range;
 * NpmSemverUtils implements it.
 */
package org.talleto.addon.npm.repo.remote.external;

import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;

public interface SemverUtils {
    GitRef getVersionFromSemver(GitRefs refs, String semver);
}
