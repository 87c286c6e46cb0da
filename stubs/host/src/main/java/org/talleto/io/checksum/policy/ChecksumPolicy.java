// Stand-in for the server core: which checksum of an item a repository trusts.
package org.talleto.io.checksum.policy;

import java.util.Set;

import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.repo.RepoPath;

public interface ChecksumPolicy {

    /**
     * The checksum of the type to use for the item, or null.
     */
    String getChecksum(ChecksumType type, Set<ChecksumInfo> checksums, RepoPath repoPath);
}
