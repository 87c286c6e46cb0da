// Stand-in for the server core: the storage knows the SHA-256 of every stored file (read from its content).
package org.talleto.storage.db;

import org.springframework.stereotype.Service;

@Service
public class InternalDbServiceImpl implements InternalDbService {

    @Override
    public boolean isSha256Ready() {
        return true;
    }
}
