/*
 * Gives the shared YumIndexMerger the otherdata root element of the other metadata index: a
 * literal opening tag with its namespace and a closing tag, plus regex patterns that match them.
 */
package org.talleto.addon.yum.virtual.merge;

import java.util.List;

import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

public class YumOtherIndexMerger extends YumIndexMerger {

    private static final String OTHER_TAG_OPENER = "<otherdata xmlns=\"http://linux.duke.edu/metadata/other\">\n";
    /**
     * The reluctant ".*?" ends the match at the first ">", so the opener is matched whatever
     * attributes it carries.
     */
    protected static final String OTHER_TAG_OPENER_PATTERN = "\\<otherdata.*?\\>";
    private static final String OTHER_TAG_CLOSER = "</otherdata>";
    protected static final String OTHER_TAG_CLOSER_PATTERN = "\\</otherdata\\>";

    public YumOtherIndexMerger(List<RepoPath> indexes, InternalRepositoryService repoService) {
        super(indexes, repoService);
    }

    @Override
    protected String getIndexTagOpener() {
        return OTHER_TAG_OPENER;
    }

    @Override
    protected String getIndexTagOpenerPattern() {
        return OTHER_TAG_OPENER_PATTERN;
    }

    @Override
    protected String getIndexTagCloser() {
        return OTHER_TAG_CLOSER;
    }

    @Override
    protected String getIndexTagCloserPattern() {
        return OTHER_TAG_CLOSER_PATTERN;
    }
}
