/*
 * Picks the "latest" npm version by publish time rather than by version number. The list form
 * sorts the caller's list newest-first by lastModified and takes the head. The pairwise form
 * parses two ISO-8601 timestamp strings and ignores the version strings.
 */
package org.jalrenor.repomd.npm.util;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class LatestNpmPublishedDateStrategy implements LatestNpmVersionStrategy {

    private void sort(List<NpmMetadata> metadataList) {
        // Arguments are swapped (o2 before o1) so the order is descending: lastModified 300, 100,
        // 200 becomes 300, 200, 100.
        metadataList.sort((NpmMetadata o1, NpmMetadata o2) -> Long.compare(o2.lastModified, o1.lastModified));
    }

    @Override
    @Nullable
    public NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> metadata){
        if (metadata.isEmpty()) return null;
        // Reorders the caller's list in place, so the caller sees the new order afterwards.
        sort(metadata);
        return metadata.get(0);
    }

    @Override
    public boolean isLatestByStrategy(String currentLatest, String globalLatest, String currentLatestLastModified, String globalLatestLastModified) {

        long currentLastModified = convertLastModified(currentLatestLastModified);
        long globalLastModified = convertLastModified(globalLatestLastModified);
        // Strictly greater, so equal timestamps give false. For example, 2000 ms against 1000 ms
        // gives true.
        return Long.compare(currentLastModified, globalLastModified) > 0;
    }

    private Long convertLastModified(String lastModified) {

        // A blank timestamp counts as 0 ms. A blank current value never wins, and any parsed
        // current value beats a blank global one.
        if (StringUtils.isBlank(lastModified)){
            return 0l;
        }

        // Joda throws IllegalArgumentException on text this parser cannot read.
        DateTime date = ISODateTimeFormat.dateTimeParser().parseDateTime(lastModified);
        return date.getMillis();
    }
}
