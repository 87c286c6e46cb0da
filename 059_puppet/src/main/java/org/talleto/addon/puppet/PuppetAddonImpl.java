/*
 * Connects package add and remove events to PuppetService, which queues an asynchronous metadata
 * recalculation for each affected module. On add, the module name comes from metadata extracted
 * from the artifact. On remove, it comes from the path's "puppet.name" property. Info requests
 * load the module metadata through the service and copy it into a PuppetInfo. Reindex and
 * file-type checks pass straight to the service.
 */
package org.talleto.addon.puppet;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.puppet.common.PuppetWorkItem;
import org.talleto.api.properties.PropertiesService;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.puppet.model.Dependency;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PuppetAddonImpl implements PuppetAddon {
    private static final Logger log = LoggerFactory.getLogger(PuppetAddonImpl.class);

    @Autowired
    private PuppetService puppetService;

    @Autowired
    private PropertiesService propertiesService;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void addPuppetPackage(FileInfo fileInfo) {
        // Null when the artifact is missing or extraction throws; then nothing is queued and only
        // a debug line is logged.
        ModuleMetadata moduleMetadata = puppetService.extractAndAnnotateModuleMetadata(fileInfo.getRepoPath());
        if (moduleMetadata != null) {
            // The work item holds the repo key and module name, not the path.
            PuppetWorkItem workItem = new PuppetWorkItem(fileInfo.getRepoKey(), moduleMetadata.getName());
            puppetService.calculatePuppetMetadataAsync(workItem);
        } else {
            log.debug("Could not extract metadata for path '{}'", fileInfo.getRepoPath());
        }
    }

    @Override
    public void removePuppetPackage(FileInfo fileInfo) {
        RepoPath repoPath = fileInfo.getRepoPath();
        Properties properties = propertiesService.getProperties(repoPath);
        // Without properties there is no module name to look up, so the removal triggers no
        // recalculation.
        if (properties.isEmpty()) {
            log.debug("No properties found. Skipping package '{}'", repoPath);
            return;
        }
        // If the property has several values, only the first is used.
        String moduleName = properties.getFirst("puppet.name");
        if (StringUtils.isNotBlank(moduleName)) {
            PuppetWorkItem workItem = new PuppetWorkItem(repoPath.getRepoKey(), moduleName);
            puppetService.calculatePuppetMetadataAsync(workItem);
        } else {
            log.debug("Path does not have a '{}' property: '{}'", "puppet.name", repoPath);
        }
    }

    @Override
    public void reindexPuppetRepo(String repoKey) {
        puppetService.indexLocalRepo(repoKey);
    }

    @Nonnull
    @Override
    public PuppetInfo getPuppetInfo(RepoPath repoPath) {
        ModuleMetadata metadata = puppetService.getModuleMetadata(repoPath);
        return populatePuppetInfo(metadata);
    }

    @Override
    public boolean isPuppetFile(RepoPath repoPath) {
        return puppetService.isPuppetFile(repoPath);
    }

    private PuppetInfo populatePuppetInfo(ModuleMetadata metadata) {
        PuppetInfo puppetInfo = new PuppetInfo();
        puppetInfo.setName(metadata.getName());
        puppetInfo.setVersion(metadata.getVersion());
        puppetInfo.setLicense(metadata.getLicense());
        // When the metadata has no tags, the module name becomes the only keyword, e.g. name
        // "foo-bar" gives keywords ["foo-bar"].
        puppetInfo.setKeywords(Optional.ofNullable(metadata.getTags())
                .orElse(Collections.singletonList(metadata.getName())));
        puppetInfo.setDescription(metadata.getDescription());
        puppetInfo.setDependencies(dependenciesToMap(metadata.getDependencies()));
        return puppetInfo;
    }

    /**
     * A null dependency list gives an empty HashMap; Collectors.toMap throws IllegalStateException
     * if two dependencies share a name.
     */
    private Map<String, String> dependenciesToMap(List<Dependency> dependencies) {
        return Optional.ofNullable(dependencies)
                .map(deps -> deps.stream().collect(Collectors.toMap(Dependency::getName,
                        Dependency::getVersionRequirement)))
                .orElse(Maps.newHashMap());
    }
}
