// Stand-in for the server core: the store of trusted PGP keys.
package org.talleto.api.keys;

import java.util.List;
import java.util.Optional;

import org.talleto.keys.TrustedKey;

public interface TrustedKeysService {

    List<TrustedKey> findAllTrustedKeys();

    Optional<TrustedKey> findTrustedKeyById(String kid);

    Optional<TrustedKey> findTrustedKeyByAlias(String alias);

    TrustedKey createTrustedKey(TrustedKey trustedKey);

    /**
     * @return whether a key had that kid
     */
    boolean deleteTrustedKey(String kid);

    void deleteAllTrustedKeys();
}
