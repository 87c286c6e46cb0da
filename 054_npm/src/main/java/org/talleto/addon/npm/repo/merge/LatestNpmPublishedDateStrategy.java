/*
 * Orders npm metadata by last modification time, newest first, and compares two latest versions by
 * their modification timestamps instead of by version number.
 */
package org.talleto.addon.npm.repo.merge;

import java.util.Collections;
import java.util.List;

import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * JSON metadata is merged by latest last publish date
 */
public class LatestNpmPublishedDateStrategy implements LatestNpmVersionStrategy{

    // Numeric date without spaces for JSon entry.
    private final DateTimeFormatter PACKAGE_ENTRY_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private void sort(List<NpmMetadata> metadataList) {
        // Comparing o2 to o1 sorts in descending order, so for lastModified values 900 and 1000
        // the 1000 entry ends up first.
        Collections.sort(metadataList, (o1, o2) -> Long.compare(o2.lastModified, o1.lastModified));
    }

    @Override
    public NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> metadata) {
        // Sorts the caller's list in place; an empty list makes get(0) throw.
        sort(metadata);
        return metadata.get(0);
    }

    @Override
    public boolean isLatestByStrategy(String currentLatest, String globalLatest, String currentLatestLastModified, String globalLatestLastModified) {
        // Only the timestamps decide here: the version strings are ignored, and equal times return
        // false, so the current entry is replaced only by a strictly later one, e.g. 1000 against
        // 999 returns true.
        long currentLastModified = convertLastModified(currentLatestLastModified);
        long globalLastModified = convertLastModified(globalLatestLastModified);
        if (Long.compare(currentLastModified, globalLastModified) > 0) {
            return true;
        }
        return false;
    }

    private Long convertLastModified(String lastModified) {
        DateTime date = PACKAGE_ENTRY_DATE_FORMAT.parseDateTime(lastModified);
        return date.getMillis();
    }
}
