// Stand-in for the server core: the configuration files the nodes of a cluster share. A changed file is kept in the
// configs (the database the nodes share) under its path in etc/ and, on a licensed cluster node, the other nodes are
// told through the broadcast channel; a node told of a change takes the file from the configs into its own etc/.
package org.talleto.common.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.storage.fs.service.ConfigsService;
import org.jalrenor.config.BroadcastChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    public void forceFileChanged(File file, String prefix, FileEventType eventType) {
        ArtifactoryContext context = ContextHelper.get();
        String name = ArtifactoryHome.get().getEtcDir().toPath().relativize(file.toPath()).toString()
                .replace(File.separatorChar, '/');
        ConfigsService configs = context.beanForType(ConfigsService.class);
        if (eventType == FileEventType.DELETE) {
            configs.deleteConfig(name);
        } else {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                configs.addOrUpdateConfig(name, in, file.length(), file.lastModified());
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
            }
        }
        log.debug("Shared file {} changed: {}", name, eventType);
        if (context.beanForType(AddonsManager.class).addonByType(HaAddon.class).isHaEnabled()) {
            org.jalrenor.config.wrappers.FileEventType event =
                    org.jalrenor.config.wrappers.FileEventType.valueOf(eventType.name());
            context.beansForType(BroadcastChannel.class).values()
                    .forEach(channel -> channel.notifyConfigChanged(name, event));
        }
    }

    /**
     * Another node changed the shared file of the name (its path in etc/): it is taken from the configs into this
     * home's etc/, or removed from there.
     */
    public void remoteConfigChanged(String name, org.jalrenor.config.wrappers.FileEventType eventType) throws IOException {
        File file = new File(ArtifactoryHome.get().getEtcDir(), name);
        if (eventType == org.jalrenor.config.wrappers.FileEventType.DELETE) {
            Files.deleteIfExists(file.toPath());
        } else {
            try (InputStream in = ContextHelper.get().beanForType(ConfigsService.class).getStreamConfig(name)) {
                if (in == null) {
                    throw new IllegalStateException("No shared config " + name);
                }
                Files.createDirectories(file.getParentFile().toPath());
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        log.info("Shared file {} changed on another node: {}", name, eventType);
    }

    public void forceFileChanged(File file, String prefix, org.jalrenor.config.wrappers.FileEventType eventType) {
        log.debug("Shared file {} changed: {}", file, eventType);
    }
}
