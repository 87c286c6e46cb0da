// Stand-in for the server core: a local repository (or the cache of a remote one).
package org.talleto.repo;

import org.talleto.descriptor.repo.LocalRepoDescriptor;

public interface LocalRepo<T extends LocalRepoDescriptor> extends RealRepo<T> {
}
