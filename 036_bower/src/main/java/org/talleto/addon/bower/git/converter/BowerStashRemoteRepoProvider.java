package org.talleto.addon.bower.git.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BowerStashRemoteRepoProvider extends BowerRemoteRepoProvider {

    private static final Logger log = LoggerFactory.getLogger(BowerStashRemoteRepoProvider.class);

    private static final Pattern STASH_PATTERN =
            Pattern.compile("(?:\\w+://)" +            // proto
                    "(?:[^/\\s]*?)[:/scm]*?" +   // host
                    "([^/\\s:]+?)/" +                // account
                    "([^/\\s]+?)(?:\\.git)?/?$"         // repo
            );

    @Override
    public String convertUrl(String url) {
        // Strip any leading "git+" (git+http+ssh, git+https)
        url = url.replaceAll("^git\\+", ""); // remove leading 'git+'
        Matcher gitMatcher = STASH_PATTERN.matcher(url);
        if (gitMatcher.matches()) {
            // converts
            // ssh://git@scm/someorg/somerepo.git
            // to
            // art://someorg/somerepo
            String org = gitMatcher.group(1);
            String repo = gitMatcher.group(2);
            return "art://" + org + "/" + repo;
        } else {
            log.debug("Unable to convert '{}'", url);
            return url;
        }
    }
}
