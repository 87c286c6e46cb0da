// Stand-in for the server core: its default (unlicensed) trusted keys add-on, which keeps no keys.
package org.talleto.addon.keys;

import java.util.List;

import org.springframework.stereotype.Component;
import org.talleto.keys.TrustedKey;
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
public class KeysAddonDefault implements KeysAddon {

    @Override
    public List<TrustedKey> findAllTrustedKeys() {
        throw new ForbiddenWebAppException("Trusted keys are not available without a licence");
    }

    @Override
    public TrustedKey createTrustedKey(String key, String alias) {
        throw new ForbiddenWebAppException("Trusted keys are not available without a licence");
    }

    @Override
    public void deleteTrustedKey(String kid) {
        throw new ForbiddenWebAppException("Trusted keys are not available without a licence");
    }
}
