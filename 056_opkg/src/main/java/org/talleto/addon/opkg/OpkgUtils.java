/*
 * Shared helpers for Opkg repos. They provide property keys for package fields and recognize the
 * index files Packages, Packages.gz, their .sig files and Packages.stamps. They also build those
 * paths inside a folder and supply the timestamp helpers the service uses for its quiet period.
 * Future timestamps are clamped to one millisecond before now, which keeps elapsed-time values
 * from going negative.
 */
package org.talleto.addon.opkg;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.mime.DebianNaming;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OpkgUtils {

    public static final String OPKG_ARCHITECTURE = "opkg.architecture";

    public static final String OPKG_NAME = "opkg.name";

    public static final String OPKG_VERSION = "opkg.version";

    public static final String OPKG_MAINTAINER = "opkg.maintainer";

    public static final String OPKG_PRIORITY = "opkg.priority";

    public static final String OPKG_SECTION = "opkg.section";

    public static final String OPKG_WEBSITE = "opkg.website";

    public static boolean isEnableOpkgSupport(RepoDescriptor repoDescriptor) {
        // A null descriptor counts as not Opkg, so callers can pass an unchecked lookup result.
        return repoDescriptor != null && RepoType.Opkg.equals(repoDescriptor.getType());
    }

    public static boolean isPackageStamps(String fileName) {
        // Matching ignores case, and fileName must be non-null because the call is made on it.
        return fileName.equalsIgnoreCase("Packages.stamps");
    }

    public static boolean isSigningFile(String fileName) {
        return fileName.equalsIgnoreCase("Packages.sig") || fileName.equalsIgnoreCase("Packages.gz.sig");
    }

    /**
     * Returns a new list of two paths in a fixed order, Packages.sig then Packages.gz.sig, both
     * directly inside the given folder.
     */
    public static List<RepoPath> createPackagesSigPaths(RepoPath containingRepoPath) {
        List<RepoPath> paths = Lists.newArrayList();
        paths.add(InternalRepoPathFactory.create(containingRepoPath, "Packages.sig"));
        paths.add(InternalRepoPathFactory.create(containingRepoPath, "Packages.gz.sig"));
        return paths;
    }

    public static List<RepoPath> createPackagesPaths(RepoPath containingRepoPath) {
        List<RepoPath> paths = Lists.newArrayList();
        paths.add(InternalRepoPathFactory.create(containingRepoPath, "Packages"));
        paths.add(InternalRepoPathFactory.create(containingRepoPath, "Packages.gz"));
        return paths;
    }

    public static RepoPath getPackagesStampsPath(RepoPath containingRepoPath) {
        return InternalRepoPathFactory.create(containingRepoPath, "Packages.stamps");
    }

    /**
     * True for whatever DebianNaming treats as a Packages index, plus the stamps file and either
     * signature file.
     */
    public static boolean isExpirable(String fileName) {
        return DebianNaming.isPackagesIndex(fileName) ||
                isPackageStamps(fileName) ||
                isSigningFile(fileName);
    }

    /**
     * Finds the newest timestamp by sorting ascending and reading the last element, so the set
     * must be non-empty; the service only calls this after an isEmpty check. Example: a newest
     * event at now minus 2,700 ms gives 2, because toSeconds truncates, and a future timestamp
     * becomes now minus 1 and gives 0.
     */
    static long getLatestAddedEventTime(SortedSet<OpkgCalculationEvent> calculationEvents) {
        List<OpkgCalculationEvent> sortedList = calculationEvents.stream().
                sorted(Comparator.comparingLong(OpkgCalculationEvent::getTimestamp)).
                collect(Collectors.toList());
        long timestamp = sortedList.get(sortedList.size() - 1).getTimestamp();
        //Fix clock drifts / ntp correction
        //timestamp should not be in the future. It screws times up later on
        long now = System.currentTimeMillis();
        if (timestamp > now) {
            timestamp = now - 1;
        }
        return TimeUnit.MILLISECONDS.toSeconds(now - timestamp);
    }

    //Make sure there's no invalid (future) event timestamps
    static void ensureValidEventTimestamp(Set<OpkgCalculationEvent> newEvents) {
        long now = System.currentTimeMillis();
        newEvents.forEach(newEvent -> {
            if(newEvent.getTimestamp() > now) {
                // Events are changed in place, so the caller's set holds the clamped values
                // afterwards.
                newEvent.setTimestamp(now - 1);
            }
        });
    }
}
