package org.talleto.addon.blackduck.service.impl;

import com.google.common.collect.Lists;

import java.util.List;

import org.talleto.addon.blackduck.generic.model.ComponentCoordinates;
import org.talleto.addon.nuget.NuGetProperties;
import org.talleto.api.maven.MavenArtifactInfo;
import org.talleto.api.module.ModuleInfo;
import org.talleto.api.repo.RepositoryService;
import org.talleto.maven.MavenModelUtils;
import org.talleto.md.Properties;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.jalrenor.build.api.Dependency;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible to extract Black Duck component coordinates from a specific package manager (e.g Maven, NuGet)
 * Also detect the package manager type
 */
@Service
public class BlackDuckComponentCoordinatesService {

    /**
     * Debug output traces how coordinates were derived for each path or dependency.
     */
    private static final Logger log =
            LoggerFactory.getLogger(BlackDuckComponentCoordinatesService.class);

    @Autowired
    private RepositoryService repositoryService;


    /**
     * Get the component coordinates from a specific repoPath
     *
     * @param repoPath Artifactory repository path
     * @return componentCoordinates
     */
    public ComponentCoordinates getComponentCoordinates(RepoPath repoPath) {
        // Repo key and path are joined as "repo:path" so the log names the exact item.
        log.debug("Constructing Black Duck Component Coordinates for dependency in {}",
                repoPath.getRepoKey() + ":" + repoPath.getPath());

        ComponentCoordinates componentCoordinates = null;
        // The package type is detected from the file name alone. Types other than Maven and NuGet
        // leave the result null, so callers must handle null coordinates.
        ComponentCoordinates.PackageType packageType = getPackageTypeByFileName(repoPath.getPath());

        if (ComponentCoordinates.PackageType.MAVEN.equals(packageType)) {
            componentCoordinates = getMavenComponentCoordinates(repoPath);
        } else if (ComponentCoordinates.PackageType.NUGET.equals(packageType)) {
            componentCoordinates = getNugetComponentCoordinates(repoPath);
        }
        return componentCoordinates;
    }


    /**
     * Get the component coordinates from Dependency
     * the dependency contains the id and type (extension)
     *
     * @param dependency The artifact dependency
     * @return componentCoordinates
     */
    public ComponentCoordinates getComponentCoordinates(Dependency dependency) {
        log.debug("Trying to guess Black Duck Component Coordinates for dependency {}", dependency.getId());

        ComponentCoordinates componentCoordinates = null;
        // A dependency has no real file name, so a file name is built from its type. This lets the
        // same file name rules decide the package type, e.g. type "jar" gives "a.jar", which is
        // Maven.
        String dummyfileName = "a." + dependency.getType();

        ComponentCoordinates.PackageType packageType = getPackageTypeByFileName(dummyfileName);
        if (ComponentCoordinates.PackageType.MAVEN.equals(packageType)) {
            componentCoordinates = getMavenComponentCoordinates(dependency.getId());
        } else if (ComponentCoordinates.PackageType.NUGET.equals(packageType)) {
            componentCoordinates = getNugetComponentCoordinates(dependency.getId());
        }
        return componentCoordinates;
    }

    private ComponentCoordinates getMavenComponentCoordinates(RepoPath repoPath) {
        ModuleInfo moduleInfo = repositoryService.getItemModuleInfo(repoPath);
        ComponentCoordinates componentCoordinates = null;
        // Missing or invalid module info yields null instead of partial coordinates.
        if (moduleInfo != null && moduleInfo.isValid()) {
            componentCoordinates = new ComponentCoordinates(moduleInfo, ComponentCoordinates.PackageType.MAVEN);
        }
        return componentCoordinates;
    }

    /**
     * Get component coordinates from Group Artifact Version (gav)
     * Build the component coordinates from the gav information
     *
     * @param gavString Group Artifact Version
     * @return componentCoordinates
     */
    private ComponentCoordinates getMavenComponentCoordinates(String gavString) {
        MavenArtifactInfo info = MavenModelUtils.getInfoFromGavString(gavString);
        return new ComponentCoordinates(info);
    }

    private ComponentCoordinates getNugetComponentCoordinates(RepoPath repoPath) {
        Properties props = repositoryService.getProperties(repoPath);
        ComponentCoordinates componentCoordinates = null;
        // NuGet name and version are read from the node's properties, not from the path. No
        // properties means no coordinates.
        if (props != null) {
            String packageName = props.getFirst(NuGetProperties.Id.nodePropertyName());
            String packageVersion = props.getFirst(NuGetProperties.Version.nodePropertyName());
            componentCoordinates =
                    new ComponentCoordinates(packageName, packageVersion, ComponentCoordinates.PackageType.NUGET);
        }
        return componentCoordinates;
    }

    /**
     * Get nuget component coordinates from dependency id
     * The dependency id is expected in the format {name}:{version}; any other structure is used whole as the name
     *
     * @param dependencyId the dependency id
     * @return componentCoordinates
     */
    private ComponentCoordinates getNugetComponentCoordinates(String dependencyId) {
        // Examples: "pkg:1.0" gives name "pkg" and version "1.0"; "pkg" gives name "pkg" with a
        // null version.
        List<String> nameVersion = Lists.newArrayList(dependencyId.split(":"));

        String name = null;
        String version = null;

        // String.split drops trailing empty parts, so an ID made only of colons, e.g. "::", yields
        // no parts. The whole ID is then used as the name.
        if (nameVersion.isEmpty()) {
            name = dependencyId;
        } else if (nameVersion.size() > 2) {
            log.debug("Expected to find dependency ID structure 'name:version' found: '{}', using ID", dependencyId);
            name = dependencyId;
        } else {
            if (nameVersion.size() >= 1) {
                name = nameVersion.get(0);
            }
            if (nameVersion.size() >= 2) {
                version = nameVersion.get(1);
            }
        }

        return new ComponentCoordinates(name,
                version,
                ComponentCoordinates.PackageType.NUGET);
    }

    public ComponentCoordinates.PackageType getPackageTypeByFileName(String pathOrFileName) {
        // Maven is checked before NuGet, so the first matching rule decides the type. A null
        // return means the type is unsupported.
        if (NamingUtils.isPom(pathOrFileName) || NamingUtils.isJarVariant(pathOrFileName)) {
            return ComponentCoordinates.PackageType.MAVEN;
        }
        if (NamingUtils.isNuPkgFile(pathOrFileName)) {
            return ComponentCoordinates.PackageType.NUGET;
        }
        // TODO add more package types where needed (npm, etc.)
        return null;
    }
}
