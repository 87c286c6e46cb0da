/*
 * Supplies the filelists root element to the generic XML merger: the literal opener, with its
 * namespace, and the closer are written once around the merged output. The regex patterns strip
 * each source index's own filelists opener and closer.
 */
package org.talleto.addon.yum.virtual.merge;

import java.util.List;

import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

public class YumFilelistsIndexMerger extends YumIndexMerger {

    private static final String FILELISTS_TAG_OPENER = "<filelists xmlns=\"http://linux.duke.edu/metadata/filelists\">\n";
    /**
     * The lazy .*? stops at the first '>', so only the opening tag is removed, along with any
     * attributes it carries, such as a packages count.
     */
    protected static final String FILELISTS_TAG_OPENER_PATTERN = "\\<filelists.*?\\>";
    private static final String FILELISTS_TAG_CLOSER = "</filelists>";
    /**
     * Matches only the closing tag, so any content on the same line is kept.
     */
    protected static final String FILELISTS_TAG_CLOSER_PATTERN = "\\</filelists\\>";

    public YumFilelistsIndexMerger(List<RepoPath> indexes, InternalRepositoryService repoService) {
        super(indexes, repoService);
    }

    @Override
    protected String getIndexTagOpener() {
        return FILELISTS_TAG_OPENER;
    }

    @Override
    protected String getIndexTagOpenerPattern() {
        return FILELISTS_TAG_OPENER_PATTERN;
    }

    @Override
    protected String getIndexTagCloser() {
        return FILELISTS_TAG_CLOSER;
    }

    @Override
    protected String getIndexTagCloserPattern() {
        return FILELISTS_TAG_CLOSER_PATTERN;
    }
}
