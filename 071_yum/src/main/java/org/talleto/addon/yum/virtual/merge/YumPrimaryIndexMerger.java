/*
 * Gives YumIndexMerger the primary.xml metadata element through four overrides: the literal
 * opening and closing tags, and a regex pattern for each. The constructor only forwards the index
 * paths and repository service to the superclass.
 */
package org.talleto.addon.yum.virtual.merge;

import java.util.List;

import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

/**
 * Supplies the metadata root element for merging primary.xml indexes.
 */
public class YumPrimaryIndexMerger extends YumIndexMerger {

    /**
     * The literal opener ends with a newline; the closer does not.
     */
    private static final String PRIMARY_TAG_OPENER = "<metadata xmlns=\"http://linux.duke.edu/metadata/common\" " +
            "xmlns:rpm=\"http://linux.duke.edu/metadata/rpm\">\n";
    /**
     * The reluctant .*? stops at the first '>', so the match ends at that bracket however many
     * attributes come before it. The escaped angle brackets match literally.
     */
    protected static final String PRIMARY_TAG_OPENER_PATTERN = "\\<metadata.*?\\>";
    private static final String PRIMARY_TAG_CLOSER = "</metadata>";
    protected static final String PRIMARY_TAG_CLOSER_PATTERN = "\\</metadata\\>";

    public YumPrimaryIndexMerger(List<RepoPath> indexes, InternalRepositoryService repoService) {
        super(indexes, repoService);
    }

    @Override
    protected String getIndexTagOpener() {
        return PRIMARY_TAG_OPENER;
    }

    @Override
    protected String getIndexTagOpenerPattern() {
        return PRIMARY_TAG_OPENER_PATTERN;
    }

    @Override
    protected String getIndexTagCloser() {
        return PRIMARY_TAG_CLOSER;
    }

    @Override
    protected String getIndexTagCloserPattern() {
        return PRIMARY_TAG_CLOSER_PATTERN;
    }
}
