// Stand-in for the server core: the trusted (PGP) keys add-on interface.
package org.talleto.addon.keys;

import java.util.List;

import org.talleto.addon.Addon;
import org.talleto.keys.TrustedKey;

public interface KeysAddon extends Addon {

    List<TrustedKey> findAllTrustedKeys();

    TrustedKey createTrustedKey(String key, String alias);

    void deleteTrustedKey(String kid);
}
