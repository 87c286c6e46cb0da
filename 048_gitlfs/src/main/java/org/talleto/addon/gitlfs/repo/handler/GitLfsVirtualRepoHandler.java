/*
 * Adds no methods, so virtual repositories share GitlLfsLocalRepoHandler's contract exactly.
 */
package org.talleto.addon.gitlfs.repo.handler;

public interface GitLfsVirtualRepoHandler extends GitlLfsLocalRepoHandler {
}
