package org.jalrenor.repomd.cran.utils;

import com.google.common.collect.Lists;

import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cran.CranWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranArchiver {
    private static final Logger log = LoggerFactory.getLogger(CranArchiver.class);
    private final Repo<CranWorkContext> repo;

    public CranArchiver(Repo<CranWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * With no matching artifacts nothing happens; an error is logged only when candidates exist
     * but no latest one was chosen.
     */
    public void archiveNotLatests(String packageName) {
        log.debug("Searching non latest package version for package {} in repository {}", packageName, repo.getId());
        List<Artifact> existingPackageVersions = findExistingPackageVersions(packageName);
        Artifact latestVersionItem = findLatestPackage(existingPackageVersions);

        if (latestVersionItem != null) {
            log.debug("Latest CRAN package for {} is {}", packageName, extractVersion(latestVersionItem));
            existingPackageVersions.stream().filter(item -> !latestVersionItem.equals(item))
                    .forEach(this::archiveVersion);

        } else if (existingPackageVersions.size() > 0) {
            log.error("Could not determine latest package version for package {} from {} candidates",
                    packageName, existingPackageVersions.size());
        }
    }

    private List<Artifact> findExistingPackageVersions(String packageName) {
        // The search root is the directory derived from the current work context by
        // CranConstants.getPath.
        Iterable<Artifact> artifacts = repo.findArtifacts(CranConstants.getPath(repo), packageName + "_*");
        List<Artifact> packages = Lists.newArrayList(artifacts);
        log.debug("Found {} candidates for archiving", packages.size());
        log.trace("Found packages: {}", packages);
        return packages;
    }

    private Artifact findLatestPackage(List<Artifact> existingPackageVersions) {

        // max with isOlderThan as the comparator returns the artifact whose version compares
        // highest; an empty list gives null.
        return existingPackageVersions.stream().
                max(this::isOlderThan).
                orElse(null);
    }

    private void archiveVersion(Artifact packageItem) {
        String packageFileName = packageItem.getName();
        log.debug("Moving package {} from to {} Archive directory ", packageFileName, packageItem.getRepoId());

        String sourceLocation = packageItem.getPath();
        // Files already under an Archive directory are left where they are.
        if (sourceLocation.contains("/" + CranConstants.ARCHIVE_DIRECTORY + "/")) return;
        String targetPath = sourceLocation.substring(0, sourceLocation.lastIndexOf('/'));
        String packageVersion = extractVersion(packageItem);
        String packageName = packageFileName.replaceFirst("_.*", "");
        // For example, src/contrib/foo_1.0.tar.gz gives target path src/contrib, version 1.0 and
        // name foo, so it moves to src/contrib/Archive/foo/1.0/foo_1.0.tar.gz.
        String targetLocation = String.join("/", targetPath, CranConstants.ARCHIVE_DIRECTORY, packageName, packageVersion, packageFileName);
        boolean move = repo.move(sourceLocation, targetLocation);

        if (!move) {
            log.warn("Unable to move CRAN package {} to Archive directory.", packageFileName);
        } else {
            log.debug("Successfully moved {} to {}", sourceLocation, targetLocation);
        }
    }

    private int isOlderThan(Artifact package1, Artifact package2) {
        return CranVersionComparator.compare(extractVersion(package1), extractVersion(package2));
    }

    private String extractVersion(Artifact item) {
        // Strips the first .tar.gz, .tgz or .zip and returns everything after the first
        // underscore; a name with no underscore makes the array index throw.
        return item.getName().replaceFirst("\\.tar\\.gz|\\.tgz|\\.zip", "").split("_", 2)[1];
    }
}
