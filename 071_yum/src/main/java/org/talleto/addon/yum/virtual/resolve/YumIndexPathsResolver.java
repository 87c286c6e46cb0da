/*
 * Finds the primary, filelists, other and modules metadata files named in a YUM repomd.xml by
 * matching its location href entries, and builds repository paths for them beside repomd.xml.
 * Callers set the repomd content, call detectIfFileListIncluded to decide whether filelists is
 * wanted, then call resolve, which fills the public path fields and marks the run successful.
 */
package org.talleto.addon.yum.virtual.resolve;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YumIndexPathsResolver {
    private static final Logger log = LoggerFactory.getLogger(YumIndexPathsResolver.class);

    /**
     * Group 1 starts after "repodata/" and takes letters, digits or underscores, a hyphen, then
     * the index name and the rest up to the closing quote; for
     * href="repodata/ab12-primary.xml.gz"/> it captures "ab12-primary.xml.gz".
     */
    private static final String BASE_LOCATION = "\\<location href=\"repodata\\/([\\d\\w]*\\-";

    private static final Pattern PRIMARY_LOCATION = Pattern.compile(BASE_LOCATION + "primary\\.xml.*)\"\\/\\>");
    private static final Pattern FILELISTS_LOCATION = Pattern.compile(BASE_LOCATION + "filelists\\.xml.*)\"\\/\\>");
    private static final Pattern OTHER_LOCATION = Pattern.compile(BASE_LOCATION + "other\\.xml.*)\"\\/\\>");
    private static final Pattern MODULES_LOCATION = Pattern.compile(BASE_LOCATION + "modules\\.yaml.*)\"\\/\\>");

    private String repomdContent;
    private boolean successful = false;
    private final RepoPath repodataDir;
    private Boolean isIncludeFilelists;
    private boolean skipFileListDetection;

    public RepoPath primaryIndex, filelistsIndex, otherIndex, modulesIndex;

    public YumIndexPathsResolver(RepoPath repomd, boolean skipFileListDetection) {
        // Index paths are resolved as siblings of repomd.xml, so only its parent directory is
        // kept.
        this.repodataDir = repomd.getParent();
        this.skipFileListDetection = skipFileListDetection;
    }

    public void resolve() {
        if (log.isDebugEnabled()) {
            log.debug("Resolving index paths from repomd.xml at {}", repodataDir.toPath());
        }

        primaryIndex = findIndexLocationEntry(PRIMARY_LOCATION, "primary.xml", true);
        // A null flag, left when detection never ran, is treated like false and leaves
        // filelistsIndex null.
        if (Boolean.TRUE.equals(isIncludeFilelists)) {
            filelistsIndex = findIndexLocationEntry(FILELISTS_LOCATION, "filelists.xml", true);
        }
        otherIndex = findIndexLocationEntry(OTHER_LOCATION, "other.xml", true);

        // modules.yaml is optional, so a missing entry leaves modulesIndex null instead of
        // throwing.
        modulesIndex = findIndexLocationEntry(MODULES_LOCATION, "modules.yaml", false);

        // Reached only if no mandatory lookup threw.
        successful = true;
    }

    public void detectIfFileListIncluded() {

        Matcher matcher = FILELISTS_LOCATION.matcher(repomdContent);

        // The matcher is built before the skip flag is checked, so repomdContent must already be
        // set.
        if (skipFileListDetection || !matcher.find()) {
            isIncludeFilelists = false;
            log.debug("filelists.xml not found, skiping filelist indexing");
        } else {
            isIncludeFilelists = true;
        }
    }

    @Nullable
    private RepoPath findIndexLocationEntry(Pattern locationPattern, String indexName, boolean mandatory) {
        if (StringUtils.isBlank(repomdContent)) {
            throw new IllegalStateException("No content for repomd.xml in path " + repodataDir.toPath() +
                    " was given. can't resolve index paths.");
        }
        Matcher matcher = locationPattern.matcher(repomdContent);
        // Only the first matching entry is used.
        if (matcher.find()) {
            return new RepoPathImpl(repodataDir, matcher.group(1));
        } else if (mandatory) {
            throw new IllegalStateException("No entry for " + indexName + " index found in repomd.xml in location: " +
                    repodataDir.toPath());
        }
        return null;
    }

    public void setRepomdContent(String repomdContent) {
        this.repomdContent = repomdContent;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Unboxing throws NullPointerException if detectIfFileListIncluded has not run yet.
     */
    public boolean isIncludeFilelists() {
        return isIncludeFilelists;
    }
}
