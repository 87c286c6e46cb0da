/*
 * Provides static helpers for yum group files in a repodata folder. They filter directory entries
 * that end with a known group file name or its .gz form, and detect names with a 40-character
 * prefix before a dash. They also record group files as written metadata entries in a writer
 * context and list the other names that contain a base name. The private constructor prevents
 * instantiation.
 */
package org.talleto.addon.yum;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.fs.FileInfo;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.jalrenor.metadata.model.RpmWrittenMetadata;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
class YumGroupFileUtility {
    static Set<String> filterAndGetYumGroupFileNames(List<String> repoDataDirectory,
            final List<String> yumGroupFileNames) {
        // Null entries never match, and the set collapses duplicates; for example,
        // "x-groups.xml.gz" matches the group name "groups.xml".
        return Sets.newHashSet(Iterables.filter(repoDataDirectory,
                new Predicate<String>() {
                    @Override
                    public boolean apply(@Nullable String input) {
                        for (String yumGroupFileName : yumGroupFileNames) {
                            if ((input != null && (input.endsWith(yumGroupFileName) ||
                                    input.endsWith(yumGroupFileName + ".gz")))) {
                                return true;
                            }
                        }
                        return false;
                    }
                }));
    }

    static boolean isChecksumPrependedName(String yumGroupFileName) {
        // indexOf finds the first dash, so an earlier dash gives false; a 40-character prefix plus
        // "-ab" (43 chars) is true, plus "-a" (42 chars) is false.
        return yumGroupFileName.length() > 42 && yumGroupFileName.indexOf('-') == 40;
    }

    static void populateGroupIndexEntries(List<FileInfo> addToIndex, RpmRepoMetadataWriterContext rpmIndexerContext) {
        for (FileInfo indexEntry : addToIndex) {
            // The id follows the suffix: "g.xml.gz" becomes "group_gz" and "g.xml" becomes
            // "group".
            String id = indexEntry.getName().endsWith(".gz") ? "group_gz" : "group";
            RpmWrittenMetadata group = new RpmWrittenMetadata(id, "repodata/" + indexEntry.getName(),
                    indexEntry.getCreated());
            group.archivedDigest = indexEntry.getSha1();
            // The size is stored as its decimal string, for example 1024 becomes "1024".
            group.archivedSize = indexEntry.getSize() + "";
            rpmIndexerContext.addWrittenDataLog(group);
        }
    }

    static List<String> getMatchingGroupFilesByBaseName(String baseName, Iterable<String> groupFileNames) {
        List<String> matchingGroupFileNames = Lists.newArrayList();
        for (String groupFileName : groupFileNames) {
            // The match is a case-sensitive substring test, so prefixed and .gz variants of the
            // base name both match.
            if (groupFileName.contains(baseName)) {
                matchingGroupFileNames.add(groupFileName);
            }
        }
        // This drops the exact base name so only its variants remain; only the first equal entry
        // is removed. For base "g.xml", the names ["g.xml", "g.xml.gz", "a-g.xml"] give
        // ["g.xml.gz", "a-g.xml"].
        matchingGroupFileNames.remove(baseName);
        return matchingGroupFileNames;
    }
}
