// Stand-in for the server core: makes storage queries.
package org.talleto.sapi.search;

public interface VfsQueryService {

    VfsQuery createQuery();
}
