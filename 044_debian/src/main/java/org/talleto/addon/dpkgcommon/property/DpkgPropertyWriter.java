package org.talleto.addon.dpkgcommon.property;

import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * Writes what was read from a package's control file as the package's properties, keeping those of its other
 * properties that the package type preserves.
 */
public abstract class DpkgPropertyWriter {

    public void writeArtifactAttributes(RepoPath path, DpkgMetadata metadata) {
        PropertiesService propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
        Properties propsToWrite = new Properties();
        populatePackageTypeSpecificProperties(propsToWrite, metadata);
        preserveExistingProperties(propertiesService.getProperties(path), propsToWrite, path);
        propertiesService.setProperties(path, propsToWrite, false);
    }

    protected abstract void populatePackageTypeSpecificProperties(Properties propsToWrite, DpkgMetadata metadata);

    protected abstract void preserveExistingProperties(Properties existingProps, Properties propsToWrite,
            RepoPath path);
}
