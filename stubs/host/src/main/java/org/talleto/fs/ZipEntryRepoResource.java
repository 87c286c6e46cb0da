// Stand-in for the server core: a found entry of a stored archive, as a repository resource.
package org.talleto.fs;

public interface ZipEntryRepoResource extends RepoResource {

    /**
     * The entry's path inside the archive ("dir/a.txt", nested entries joined with "!/").
     */
    String getEntryPath();

    ZipEntryResourceInfo getZipEntryInfo();
}
