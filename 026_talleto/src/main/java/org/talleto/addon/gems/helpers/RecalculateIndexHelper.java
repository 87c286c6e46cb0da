/*
 * Rebuilds the gem index files of one repository from the gems it already holds. Entries are read
 * from the children of the repository's "gems" folder and their properties. When there is at least
 * one entry, the Ruby helper regenerates the specs files into the given temp directory. Each specs
 * file it produced is then gzipped again through RepoHelper and saved at the repository root under
 * its own name. The entry list is returned whether or not reindexing ran.
 */
package org.talleto.addon.gems.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecalculateIndexHelper {

    private static final Logger log = LoggerFactory.getLogger(RecalculateIndexHelper.class);

    @Nonnull
    public static List<NameVersionPlatformTuple> recalculateIndex(String repoKey, File tempDir,
            InternalRepositoryService repositoryService, PropertiesService propertiesService, RubyHelper rubyHelper)
            throws IOException, RepoRejectException {
        // With no gems found, the list is empty, reindexing is skipped entirely and the existing
        // specs files in the repository are left untouched.
        List<NameVersionPlatformTuple> tuples = getIndexEntries(repoKey, repositoryService, propertiesService);
        if (!tuples.isEmpty()) {
            log.debug("About to recalculate index for {} with {} entries", repoKey, tuples.size());
            reindexSpecs(repoKey, tuples, tempDir, repositoryService, rubyHelper);
        }
        return tuples;
    }

    @Nonnull
    private static List<NameVersionPlatformTuple> getIndexEntries(String repoKey,
            InternalRepositoryService repositoryService, PropertiesService propertiesService) {
        // Only direct children of the "gems" folder are listed, so each name is a gem file name
        // under repoKey/gems.
        List<String> childrenNames = FinderHelper.getChildrenNames(repoKey, "gems", repositoryService);
        return FinderHelper.buildNameVersionPlatformTuples(repoKey, childrenNames, propertiesService);
    }

    private static void reindexSpecs(String repoKey, List<NameVersionPlatformTuple> tuples, File tempDir,
            InternalRepositoryService repositoryService, RubyHelper rubyHelper)
            throws IOException, RepoRejectException {
        // The Ruby helper must write its output into tempDir, because the release specs file is
        // looked up there by fixed name right after.
        rubyHelper.reindex(tuples, tempDir);
        File releaseSpecsFileAfter = new File(tempDir, "specs.4.8.gz");
        saveTempSpecs(repoKey, tempDir, releaseSpecsFileAfter, repositoryService);
    }

    private static void saveTempSpecs(String repoKey, File tempDir, File releaseSpecAfter,
            InternalRepositoryService repositoryService) throws IOException, RepoRejectException {
        // The sibling file names are derived by text replacement on the absolute path, e.g.
        // "/tmp/x/specs.4.8.gz" gives "/tmp/x/latest_specs.4.8.gz" and
        // "/tmp/x/prerelease_specs.4.8.gz".
        File latestSpecsAfter =
                new File(releaseSpecAfter.getAbsolutePath().replace("specs.4.8.gz", "latest_specs.4.8.gz"));
        File preReleaseSpecsAfter = new File(releaseSpecAfter.getAbsolutePath()
                .replace("specs.4.8.gz", "prerelease_specs.4.8.gz"));

        // Each of the three files is handled on its own: a missing one is skipped without error,
        // and both streams are closed by try-with-resources before the next file.
        if (releaseSpecAfter.exists()) {
            try (InputStream in = new FileInputStream(releaseSpecAfter);
                    InputStream gz = RepoHelper.gz(in, tempDir)) {
                RepoHelper.saveResourceStream(repoKey, "specs.4.8.gz", gz, repositoryService);
            }
        }
        if (latestSpecsAfter.exists()) {
            try (InputStream in = new FileInputStream(latestSpecsAfter);
                    InputStream gz = RepoHelper.gz(in, tempDir)) {
                RepoHelper.saveResourceStream(repoKey, "latest_specs.4.8.gz", gz, repositoryService);
            }
        }
        if (preReleaseSpecsAfter.exists()) {
            try (InputStream in = new FileInputStream(preReleaseSpecsAfter);
                    InputStream gz = RepoHelper.gz(in, tempDir)) {
                RepoHelper.saveResourceStream(repoKey, "prerelease_specs.4.8.gz", gz, repositoryService);
            }
        }
    }
}
