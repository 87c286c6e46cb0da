// Stand-in for the server core: the Go add-on as the core's web UI calls it (a Go module's info).
package org.talleto.addon.go;

import org.talleto.addon.Addon;
import org.talleto.repo.RepoPath;

public interface GoAddon extends Addon {

    GoMetadataInfo getGoMetadataToUiModel(RepoPath repoPath);

    boolean isGoFile(RepoPath repoPath);
}
