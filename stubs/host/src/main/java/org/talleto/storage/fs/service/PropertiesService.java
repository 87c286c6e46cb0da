// Stand-in for the server core: its storage's own access to the properties of stored items (no permission check).
package org.talleto.storage.fs.service;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public interface PropertiesService {

    Properties getProperties(RepoPath repoPath);

    boolean setProperties(RepoPath repoPath, Properties properties);
}
