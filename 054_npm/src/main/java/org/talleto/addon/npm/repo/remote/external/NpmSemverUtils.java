/*
 * Picks the git tag that best satisfies an npm semver range, for NpmGitFetcher's "semver:"
 * dependencies. Tags named like "1.2.3" or "v1.2.3" are tested against the range after
 * getValidSemver adapts it. The test uses either the semver4j library or the java-semver library,
 * as chosen by a system constant. Matches are sorted highest first and the first is returned, or
 * null when nothing matches or any tag fails to parse.
 */
package org.talleto.addon.npm.repo.remote.external;

import com.github.zafarkhaja.semver.Version;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.common.ConstantValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmSemverUtils implements SemverUtils {

    private static final Logger log = LoggerFactory.getLogger(NpmSemverUtils.class);
    /**
     * A full-match test: an optional 'v', then exactly three numeric parts. "v1.2.3" passes, but
     * "1.2.3-beta" and "release-1.2.3" do not.
     */
    private static final Pattern VALID_TAG_PATTERN = Pattern.compile("v?(\\d+\\.\\d+\\.\\d+)$");
    private static final String WILD_CARD_TAG_PATTERN = "(\\d+)\\.x\\.x";
    /**
     * Read once per instance. Both the matching and the sort below use the same library.
     */
    private final boolean useSemver4j = ConstantValues.npmSemver4jEnabled.getBoolean();

    @Override
    public GitRef getVersionFromSemver(GitRefs refs, String semver) {
        Iterator<GitRef> gitRefIterator = refs.tags.iterator();
        List<GitRef> matches = new ArrayList<>();
        // Converted once before the loop. "*" and "" pass through unchanged.
        semver = getValidSemver(semver);
        while (gitRefIterator.hasNext()) {
            GitRef currentRef = gitRefIterator.next();
            Matcher matcher = VALID_TAG_PATTERN.matcher(currentRef.name);
            // Branch refs and tags that do not fit VALID_TAG_PATTERN are skipped without error.
            if (!currentRef.isBranch && matcher.matches()) {
                // An empty range accepts every valid tag, so the highest tag wins.
                if (semver.equals("")) {
                    matches.add(currentRef);
                    continue;
                }
                try {
                    String versionFromTag = matcher.group(1);
                    if (useSemver4j) {
                        Semver version = new Semver(versionFromTag, Semver.SemverType.NPM);
                        if (version.satisfies(semver)) {
                            matches.add(currentRef);
                        }
                    } else {
                        Version version = Version.valueOf(versionFromTag);
                        if (version.satisfies(semver)) {
                            matches.add(currentRef);
                        }
                    }
                } catch (Exception e) {
                    // A single bad tag or range aborts the whole search with null rather than
                    // skipping that tag.
                    log.warn("An error occurred while parsing semver dependency: {}", e.toString());
                    log.debug("An error occurred while parsing semver dependency", e);
                    return null;
                }
            }
        }
        // Example: tags v1.0.0, v1.2.0 and v2.0.0 with range "^1.0.0" keep v1.0.0 and v1.2.0, sort
        // v1.2.0 first, and return v1.2.0.
        sort(matches);
        return matches.isEmpty() ? null : matches.get(0);
    }

    private void sort(List<GitRef> refs) {
        if (useSemver4j) {
            refs.sort((o1, o2) -> {
                // Every 'v' in the name is removed. Only names matching VALID_TAG_PATTERN reach
                // this point, so that is at most the leading one.
                Semver v1 = new Semver(o1.name.replace("v", ""), Semver.SemverType.NPM);
                Semver v2 = new Semver(o2.name.replace("v", ""), Semver.SemverType.NPM);
                return v2.compareTo(v1);
            });
        } else {
            // The arguments are swapped, with o2 before o1, so the list sorts in descending
            // version order.
            refs.sort((o1, o2) -> Version.BUILD_AWARE_ORDER.compare(Version.valueOf(o2.name.replace("v", "")), Version.valueOf(o1.name.replace("v", ""))));
        }
    }

    /**
     * Adapts an npm range before it is tested. Both libraries receive the same converted string.
     */
    private String getValidSemver(String semver) {
        if (semver.equals("*") || semver.equals("")) {
            return semver;
        }

        // Removes every 'v', so "^v1.2.0" becomes "^1.2.0".
        semver = semver.replaceAll("v", "");
        //logical or is used differently in java semver and javascript semver
        semver = semver.replace("||", "|");
        Matcher matcher = Pattern.compile(WILD_CARD_TAG_PATTERN).matcher(semver);
        // Only a whole range of the form "N.x.x" is shortened, so "2.x.x" becomes "2.x" while
        // "~2.x.x" is left as is.
        if (matcher.matches()) {
            semver = matcher.group(1) + ".x";
        }
        return semver;
    }
}
