/*
 * Accepts paths ending in ".deb". When it makes the "created" event, it adds a component id built
 * from the artifact's stored properties, which it reads through RepositoryService. It offers "deb"
 * as its only extension and no file names for indexing.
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
public class DebianHandler extends XrayBaseHandler {

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public boolean handles(RepoPath repoPath) {
        return repoPath.getPath().endsWith(".deb");
    }

    @Override
    protected XrayEvent createEvent(FileInfo fileInfo) {
        return getXrayEventBuilder(fileInfo, "created").componentId(getComponentName(fileInfo.getRepoPath())).build();
    }

    /**
     * Joins the first values of deb.distribution, deb.architecture, deb.name and deb.version with
     * dots, so stable, amd64, curl and 7.0 give "stable.amd64.curl.7.0". If the properties are
     * null or any of the four is blank, it returns an empty string, and createEvent sets that as
     * the component id.
     */
    private String getComponentName(RepoPath repoPath){
        Properties debProperties = repositoryService.getProperties(repoPath);
        if(debProperties != null) {
            String distribution = debProperties.getFirst("deb.distribution");
            String architecture = debProperties.getFirst("deb.architecture");
            String name = debProperties.getFirst("deb.name");
            String version = debProperties.getFirst("deb.version");
            if (StringUtils.isNotBlank(distribution) &&
                    StringUtils.isNotBlank(architecture) &&
                    StringUtils.isNotBlank(name) &&
                    StringUtils.isNotBlank(version)) {
                return distribution + "." + architecture + "." + name + "." + version;
            }
        }
        return "";
    }

    @Override
    public Set<String> potentialExtensionsForIndex() {
        return Sets.newHashSet("deb");
    }

    @Override
    public Set<String> potentialArtifactNamesForIndex() {
        return Collections.emptySet();
    }
}
