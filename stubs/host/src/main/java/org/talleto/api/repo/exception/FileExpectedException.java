// Stand-in for the server core: a path that was taken for a file is a folder.
package org.talleto.api.repo.exception;

import org.talleto.repo.RepoPath;

public class FileExpectedException extends RuntimeException {

    public FileExpectedException(RepoPath repoPath) {
        super("Expected file but found folder at '" + repoPath + "'");
    }
}
