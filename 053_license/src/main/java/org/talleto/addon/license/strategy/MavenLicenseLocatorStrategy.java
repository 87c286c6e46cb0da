/*
 * Finds the licenses declared for a Maven artifact by reading the POM that sits in the artifact's
 * own folder and mapping each declared license to one of the configured LicenseInfo entries.
 * extractLicenses builds the POM path, matchLicenses parses it through getLicensesFromModel, and
 * matchLicense resolves each name against the shared licenses list. When a POM declares no
 * licenses, its parent POM is found in the same repository with buildMavenPath and read in turn,
 * walking up the chain. Unique snapshot children get their parent file name from an AQL query. A
 * missing POM, a failed parse or a chain with no licenses yields a single not-found entry.
 */
package org.talleto.addon.license.strategy;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.model.License;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.maven.MavenArtifactInfo;
import org.talleto.api.repo.RepositoryService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.fs.FileInfo;
import org.talleto.maven.MavenModelUtils;
import org.talleto.mime.MavenNaming;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maven license locator strategy.
 *
 */
public class MavenLicenseLocatorStrategy implements LicenseLocatorStrategy {

    private static final Logger log = LoggerFactory.getLogger(MavenLicenseLocatorStrategy.class);

    /**
     * Configured licenses, checked in list order; the first entry that accepts a name wins.
     */
    private List<LicenseInfo> licenses;
    private RepositoryService repositoryService;

    MavenLicenseLocatorStrategy(List<LicenseInfo> licenses, RepositoryService repositoryService) {
        this.licenses = licenses;
        this.repositoryService = repositoryService;
    }

    @Override
    public
    @Nonnull
    Set<LicenseInfo> extractLicenses(RepoPath artifactPath) {
        Set<LicenseInfo> result = Sets.newHashSet();
        String pomName = getPomName(artifactPath);
        // The POM is expected beside the artifact, in the same folder.
        RepoPath pomPath = InternalRepoPathFactory.create(artifactPath.getParent(), pomName);
        if (!repositoryService.exists(pomPath)) {
            log.debug("Couldn't find pom at '{}'", pomPath);
            result.add(LicenseInfo.createNotFound());
            return result;
        }
        FileInfo fileInfo = repositoryService.getFileInfo(pomPath);
        String pomContent = repositoryService.getStringContent(fileInfo);
        // The repository service gives the POM text, which is parsed and matched from here on.
        return matchLicenses(pomContent, pomPath);
    }

    /**
     * Builds the POM file name from the Maven coordinates when the path parses as a Maven
     * artifact; for example artifactId foo and version 1.0 give foo-1.0.pom. Otherwise the
     * artifact's own name, with its extension stripped, gets the .pom suffix.
     */
    protected String getPomName(RepoPath artifactPath) {
        MavenArtifactInfo mavenArtifactInfo = MavenArtifactInfo.fromRepoPath(artifactPath);
        if (mavenArtifactInfo.isValid()) {
            return mavenArtifactInfo.getArtifactId() + "-" + mavenArtifactInfo.getVersion() + ".pom";
        } else {
            return PathUtils.stripExtension(artifactPath.getName()) + ".pom";
        }
    }

    private Set<LicenseInfo> matchLicenses(String pomContent, RepoPath pomPath) {
        Set<LicenseInfo> result = Sets.newHashSet();
        List<License> foundLicenses = getLicensesFromModel(pomContent, pomPath);
        // An empty list also arrives here when parsing failed or no POM in the parent chain
        // declares licenses, so all of these cases report not-found.
        if (foundLicenses.isEmpty()) {
            log.debug("POM '{}' doesn't contain licenses information", pomContent);
            result.add(LicenseInfo.createNotFound());
            return result;
        }

        // Each declared license adds either its configured match or an unknown entry that keeps
        // the POM's name and URL, so no declared license is dropped.
        for (License license : foundLicenses) {
            LicenseInfo licenseInfo = matchLicense(license);
            if (licenseInfo != null) {
                result.add(licenseInfo);
            }
            // Didn't find license info, add empty one with filled data.
            if (licenseInfo == null) {
                result.add(LicenseInfo.createUnknown(license.getName(), license.getUrl()));
            }
        }
        return result;
    }

    /**
     * Matches by license name only; a null return tells the caller to build an unknown entry.
     */
    private LicenseInfo matchLicense(License license) {
        for (LicenseInfo licenseInfo : licenses) {
            if (licenseInfo.matchesLicense(license.getName())) {
                return licenseInfo;
            }
        }
        log.debug("No match found for license: {}", license.getName());
        return null;
    }

    private List<License> getLicensesFromModel(String modelAsString, RepoPath pomPath) {
        try {
            Model model = MavenModelUtils.stringToMavenModel(modelAsString);
            List<License> foundLicenses = model.getLicenses();
            // Walks up the parent chain until a POM declares licenses or has no parent element.
            // Each parent is looked up in the child's repository only.
            while (foundLicenses.isEmpty() && model.getParent() != null) {
                Parent parent = model.getParent();
                log.debug("License information not found, trying parent '{}'", parent.getId());
                RepoPath parentPath = null;
                String parentMavenPath = buildMavenPath(parent, pomPath);
                RepoPath path = InternalRepoPathFactory.create(pomPath.getRepoKey(), parentMavenPath);
                if (repositoryService.exists(path)) {
                    parentPath = path;
                }

                // A parent that is not in the repository ends the walk and returns the current,
                // empty, license list.
                if (parentPath == null) {
                    return foundLicenses;
                }

                FileInfo info = repositoryService.getFileInfo(parentPath);
                modelAsString = repositoryService.getStringContent(info);
                model = MavenModelUtils.stringToMavenModel(modelAsString);
                foundLicenses = model.getLicenses();
            }
            return foundLicenses;
        } catch (Exception e) {
            String message = e.getMessage();
            log.error(message);
            log.debug(message, e);
        }
        return Collections.emptyList();
    }

    /**
     * Converts parent coordinates to a repository-relative path, for example group org.acme,
     * artifact base, version 2.0 gives org/acme/base/2.0/base-2.0.pom. The version folder is added
     * only when the version is not blank.
     */
    private String buildMavenPath(Parent parent, RepoPath childPath) {
        StringBuilder path = new StringBuilder();
        String artifactId = parent.getArtifactId();
        path.append(parent.getGroupId().replace('.', '/'))
                .append("/")
                .append(artifactId);
        if (StringUtils.isNotBlank(parent.getVersion())) {
            path.append("/")
                    .append(parent.getVersion());
        }
        StringBuilder parentPath = new StringBuilder("/")
                .append(artifactId)
                .append("-")
                .append(parent.getVersion())
                .append(".pom");
        // Trying to match unique snapshot version
        // If the match doesn't return exactly one hit, reverting to non-unique naming.
        if (MavenNaming.isUniqueSnapshotFileName(childPath.getName())) {
            if (childPath.getParent() != null) {
                AqlApiItem query = AqlApiItem.create().
                        filter(AqlBase.and(
                                AqlApiItem.repo().equal(childPath.getRepoKey()),
                                AqlApiItem.path().equal(path.toString()),
                                AqlApiItem.name().matches("*" +
                                        MavenNaming.getUniqueSnapshotVersionTimestamp(childPath.getPath()) + "*")
                        ));
                // The AQL service is taken from the application context, not injected through the
                // constructor.
                AqlService aqlService = ContextHelper.get().beanForType(AqlService.class);
                AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);

                // Only an exact single hit replaces the default file name; zero or several hits
                // keep the name built from the parent version.
                if (result.getSize() == 1) {
                    RepoPath foundPath = AqlUtils.fromAql(result.getResult(0));
                    parentPath = new StringBuilder("/").append(foundPath.getName());
                } else {
                    log.debug("Query to match unique snapshot parent of {} returned more then " +
                            "one hit, reverting to non-unique naming to avoid errors", childPath.getPath());
                }

            }
        }
        path.append(parentPath);
        return path.toString();
    }
}
