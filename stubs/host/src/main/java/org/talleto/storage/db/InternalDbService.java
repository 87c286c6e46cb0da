// Stand-in for the server core: the database service as the storage code asks it (whether the SHA-256 of every
// stored file is known).
package org.talleto.storage.db;

public interface InternalDbService {

    boolean isSha256Ready();
}
