// Stand-in for the server core: the trusted keys kept as one JSON list in the configs (config "trusted.keys").
package org.talleto.keys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.keys.TrustedKeysService;
import org.talleto.model.xstream.keys.TrustedKeyImpl;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.ConfigsService;

@Service
public class TrustedKeysServiceImpl implements TrustedKeysService {

    static final String CONFIG_NAME = "trusted.keys";
    private static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private ConfigsService configsService;

    @Override
    public synchronized List<TrustedKey> findAllTrustedKeys() {
        String json = configsService.getConfig(CONFIG_NAME);
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(mapper.<List<TrustedKeyImpl>>readValue(json, new TypeReference<List<TrustedKeyImpl>>() {
            }));
        } catch (IOException e) {
            throw new StorageException("Could not read the trusted keys: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<TrustedKey> findTrustedKeyById(String kid) {
        return findAllTrustedKeys().stream().filter(key -> Objects.equals(kid, key.getKid())).findFirst();
    }

    @Override
    public Optional<TrustedKey> findTrustedKeyByAlias(String alias) {
        return findAllTrustedKeys().stream().filter(key -> Objects.equals(alias, key.getAlias())).findFirst();
    }

    @Override
    public synchronized TrustedKey createTrustedKey(TrustedKey trustedKey) {
        List<TrustedKey> keys = findAllTrustedKeys();
        keys.add(trustedKey);
        save(keys);
        return trustedKey;
    }

    @Override
    public synchronized boolean deleteTrustedKey(String kid) {
        List<TrustedKey> keys = findAllTrustedKeys();
        boolean deleted = keys.removeIf(key -> Objects.equals(kid, key.getKid()));
        if (deleted) {
            save(keys);
        }
        return deleted;
    }

    @Override
    public synchronized void deleteAllTrustedKeys() {
        save(new ArrayList<>());
    }

    private void save(List<TrustedKey> keys) {
        try {
            configsService.addConfig(CONFIG_NAME, mapper.writeValueAsString(keys), System.currentTimeMillis());
        } catch (IOException e) {
            throw new StorageException("Could not write the trusted keys: " + e.getMessage(), e);
        }
    }
}
