/*
 * Claims ".deb" paths. For deploy events it adds a component id built from the item's deb
 * properties, which it reads through RepositoryService. Delete, copy and move events come from the
 * base class and carry no component id.
 */
package org.talleto.addon.xray.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class XrayDebianHandler extends XrayBaseHandler {

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public boolean handles(RepoPath itemPath) {
        // String.endsWith is case-sensitive, so a name ending in ".DEB" is not claimed.
        return itemPath.getPath().endsWith(".deb");
    }

    /**
     * Debian packages are sent to XRAY as components with the component id
     * "<DISTRIBUTION>.<ARCH>.<PACKAGE_NAME>.<VERSION>".
     *
     * if one of the properties is missing the component id is empty (="")
     */
    @Override
    protected XrayEvent createEvent(FileInfo fileInfo, long eventTime) {
        // Always typed "created": the inherited createDeployEvent calls it for a deploy.
        return getXrayEventBuilder(fileInfo, "created", eventTime)
                .componentId(getComponentName(fileInfo.getRepoPath())).build();
    }

    /**
     * Reads the first value of each of the four deb properties and joins them with dots. For
     * example, "stable", "amd64", "curl" and "7.0" give "stable.amd64.curl.7.0". If the properties
     * object is null, or any value is blank, the result is "".
     */
    private String getComponentName(RepoPath itemPath) {
        Properties properties = repositoryService.getProperties(itemPath);
        String componentId = "";
        if (properties != null) {
            String distribution = properties.getFirst("deb.distribution");
            String architecture = properties.getFirst("deb.architecture");
            String packageName = properties.getFirst("deb.name");
            String version = properties.getFirst("deb.version");
            if (StringUtils.isNotBlank(distribution) && StringUtils.isNotBlank(architecture) && StringUtils.isNotBlank
                    (packageName) && StringUtils.isNotBlank(version)) {
                componentId = distribution + "." + architecture + "." + packageName + "." + version;
            }
        }
        return componentId;
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        // The extension is given without its leading dot, as in the other handlers.
        return Sets.newHashSet("deb");
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }
}
