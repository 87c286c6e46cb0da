// Stand-in for the server core: configs kept as files in the home folder's data/configs, or in the folder the setting
// db.configsDir names (the configs table of a database the nodes of a cluster share).
package org.talleto.storage.fs.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.talleto.common.ArtifactoryHome;
import org.talleto.storage.StorageException;
import org.springframework.stereotype.Service;

@Service
public class ConfigsServiceImpl implements ConfigsService {

    private File configFile(String name) {
        String shared = ArtifactoryHome.get().getArtifactoryProperties().getProperty("db.configsDir", null);
        return new File(shared != null ? new File(shared) : new File(ArtifactoryHome.get().getDataDir(), "configs"), name);
    }

    @Override
    public InputStream getStreamConfig(String name) {
        File file = configFile(name);
        try {
            return file.exists() ? Files.newInputStream(file.toPath()) : null;
        } catch (IOException e) {
            throw new StorageException("Could not read config " + name, e);
        }
    }

    @Override
    public void addOrUpdateConfig(String name, InputStream content, long length, long timestamp) {
        File file = configFile(name);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            file.setLastModified(timestamp);
        } catch (IOException e) {
            throw new StorageException("Could not write config " + name, e);
        }
    }

    @Override
    public boolean hasConfig(String name) {
        return configFile(name).exists();
    }

    @Override
    public boolean deleteConfig(String name) {
        return configFile(name).delete();
    }
}
