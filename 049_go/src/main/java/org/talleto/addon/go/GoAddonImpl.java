/*
 * Builds the UI metadata model for a Go artifact from the "go.name" and "go.version" properties
 * stored on its path. It also recognises Go files by their name through GoUtils and reports false
 * from isDefault.
 */
package org.talleto.addon.go;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GoAddonImpl implements GoAddon {
    private static final Logger log = LoggerFactory.getLogger(GoAddonImpl.class);

    private PropertiesService propertiesService;

    @Autowired
    public GoAddonImpl(PropertiesService propertiesService) {
        this.propertiesService = propertiesService;
    }

    @Override
    public GoMetadataInfo getGoMetadataToUiModel(RepoPath repoPath) {
        Properties properties = propertiesService.getProperties(repoPath);
        GoMetadataInfo goMetadataInfo = null;
        String name = properties.getFirst("go.name");
        String version = properties.getFirst("go.version");
        // Both properties must be non-blank. If either one is missing, the code logs a warning and
        // returns an empty GoMetadataInfo, so callers never get null back.
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {
            goMetadataInfo = new GoMetadataInfo(new GoInfo(name, version), null);
        }
        if (goMetadataInfo == null) {
            log.warn("Artifact properties at {} were not found, can't retrieve metadata for it.",
                    repoPath.toPath());
        }
        return goMetadataInfo == null ? new GoMetadataInfo() : goMetadataInfo;
    }

    @Override
    public boolean isGoFile(RepoPath repoPath) {
        return GoUtils.isGoFile(repoPath.getName());
    }

    @Override
    public boolean isDefault() {
        return false;
    }

}
