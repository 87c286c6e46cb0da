// Stand-in for the server core's web UI: an item that is a stored file.
package org.talleto.webapp.actionable;

import org.talleto.fs.FileInfo;

public interface FileActionable extends RepoAwareActionableItem {

    FileInfo getFileInfo();
}
