// Stand-in for the server core: says whether a file of a local repository may be overwritten.
package org.talleto.repo.local;

import org.talleto.repo.LocalRepo;

public interface LocalNonCacheOverridable {

    boolean isOverridable(LocalRepo repo, String path);
}
