package org.talleto.addon.license.strategy;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.ivy.IvyNaming;
import org.talleto.mime.MavenNaming;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.talleto.util.CollectionUtils;
import org.talleto.util.RepoLayoutUtils;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.BuildAgent;
import org.jalrenor.build.api.BuildType;

/**
 * Helper class to get a {@link LicenseLocatorStrategy} . Will determine the strategy by the file extension and the
 * repo's layout.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LicenseLocatorStrategyCreator {

    /**
     * According to the repo's default layout and file name will return the appropriate strategy that can extract
     * the LicenseInfo.
     * The strategy is decided by the file name and the repo layout, not by the file contents.
     * This means that if a pom will be saved to ivy file name and to a repo that works with ivy, it will be parsed
     * as ivy and we will not get LicenseInfo out of it. This is true for all the file types as in such case we
     * won't be parsing them according to the default repo layout.
     *
     * @param licensePath The file repo path for which to invest finding the license
     * @return {@link org.talleto.addon.license.strategy.LicenseLocatorStrategy} that is decided by the repo type
     * and the file name.
     */
    public static LicenseLocatorStrategy autoCreateStrategyByPath(RepoPath licensePath, RepositoryService repoService,
                                                                  PropertiesService propertiesService,
                                                                  List<LicenseInfo> licenseInfos) {
        // Checks run in this order: NuGet file name, npm, default Gradle layout, Ivy, then Maven.
        // If none applies, an empty compound is returned, which always yields a single not-found
        // entry.
        List<LicenseLocatorStrategy> strategies = Lists.newArrayList();
        RepoLayout repoLayout = repoService.repoDescriptorByKey(licensePath.getRepoKey()).getRepoLayout();

        if (NamingUtils.isNuPkgFile(licensePath.getName())) {
            // NuGet and npm return their own strategy unwrapped. An empty result from them is
            // therefore not turned into not found.
            return new NugetLicenseLocatorStrategy(licenseInfos, repoService, propertiesService);
        } else if (isNpm(licensePath, repoService)) {
            return new NpmLicenseLocatorStrategy(licenseInfos, repoService);
        } else if (RepoLayoutUtils.isDefaultGradle(repoLayout)) {
            // The default Gradle layout tries Maven before Ivy. An Ivy layout or Ivy file name
            // reverses that order.
            strategies.add(new MavenLicenseLocatorStrategy(licenseInfos, repoService));
            strategies.add(new IvyLicenseLocatorStrategy(licenseInfos, repoService));
        } else if (RepoLayoutUtils.isDefaultIvy(repoLayout) || IvyNaming.isIvyFileName(licensePath.getName())) {
            strategies.add(new IvyLicenseLocatorStrategy(licenseInfos, repoService));
            strategies.add(new MavenLicenseLocatorStrategy(licenseInfos, repoService));
        } else if (RepoLayoutUtils.isDefaultM2(repoLayout) || MavenNaming.isPom(licensePath.getName()) ||
                NamingUtils.isJarVariant(licensePath.getName())) {
            strategies.add(new MavenLicenseLocatorStrategy(licenseInfos, repoService));
        }

        return new CompoundLicenseLocatorStrategy().addStrategies(strategies);
    }

    /**
     * Both an npm file name and a local npm repo are required. A key with no local repo descriptor
     * counts as not npm.
     */
    private static boolean isNpm(RepoPath licensePath, RepositoryService repoService) {
        boolean npmFile = NamingUtils.isNpmFile(licensePath.getName());
        LocalRepoDescriptor repoDescriptor = repoService.localRepoDescriptorByKey(licensePath.getRepoKey());
        boolean npmRepo = repoDescriptor != null && repoDescriptor.getType().equals(RepoType.Npm);
        return npmFile && npmRepo;
    }

    @Nullable
    public static LicenseLocatorStrategy autoCreateStrategyByBuild(Build build, RepositoryService repoService,
                                                                   PropertiesService propertiesService,
                                                                   List<LicenseInfo> licenseInfos) {
        // The agent name takes precedence. The build type is consulted only when there is no
        // agent, so an agent with a blank name leads to null without checking the type.
        String agentName = null;
        BuildAgent agent = build.getBuildAgent();
        if (agent != null) {
            agentName = agent.getName();
        } else if (build.getType() != null) {
            BuildType buildType = build.getType();
            agentName = buildType.getName();
        }

        if (StringUtils.isBlank(agentName)) {
            log.warn("Build agent name not found, license extraction will be made using file extensions");
            return null;
        }

        List<LicenseLocatorStrategy> strategies = Lists.newArrayList();

        // Names are compared case-insensitively. Ivy and Gradle both try Ivy before Maven, and
        // "msbuild" maps to NuGet.
        if (agentName.equalsIgnoreCase(BuildType.MAVEN.getName())) {
            strategies.add(new MavenLicenseLocatorStrategy(licenseInfos, repoService));
        } else if (agentName.equalsIgnoreCase(BuildType.IVY.getName()) || agentName.equalsIgnoreCase(BuildType.GRADLE.getName())) {
            strategies.add(new IvyLicenseLocatorStrategy(licenseInfos, repoService));
            strategies.add(new MavenLicenseLocatorStrategy(licenseInfos, repoService));
        } else if ("msbuild".equalsIgnoreCase(agentName)) {
            strategies.add(new NugetLicenseLocatorStrategy(licenseInfos, repoService, propertiesService));
        }

        // An unrecognised agent returns null rather than an empty compound, so it never produces
        // the not-found default.
        if (CollectionUtils.isNullOrEmpty(strategies)) {
            return null;
        }

        return new CompoundLicenseLocatorStrategy().addStrategies(strategies);
    }
}
