/*
 * Four kinds of VCS download; VcsHandler.downloadCommit takes one as its downloadType.
 */
package org.talleto.addon.vcs;

public enum VcsDownloadType {
    TAG, BRANCH, COMMIT, COMPOSER
    }
