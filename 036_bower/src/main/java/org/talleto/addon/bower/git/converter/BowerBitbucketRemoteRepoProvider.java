package org.talleto.addon.bower.git.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BowerBitbucketRemoteRepoProvider extends BowerRemoteRepoProvider {

    private static final Logger log = LoggerFactory.getLogger(BowerBitbucketRemoteRepoProvider.class);

    private static final Pattern BITBUCKET_PATTERN =
            Pattern.compile("(?:\\w+://)bitbucket\\.org[:/]"     + // host
                             "([^/\\s]+?)/"                      + // account
                             "([^/\\s]+?)(?:\\.git)?/?$"            // repo
            );

    @Override
    public String convertUrl(String url) {
        // Strip any leading "git+" (git+http+ssh, git+https)
        url = url.replaceAll("^git\\+", ""); // remove leading 'git+'
        Matcher bitbucketMatcher = BITBUCKET_PATTERN.matcher(url);
        if (bitbucketMatcher.matches()) {
            // converts
            // https://bitbucket.org/someorg/somerepo.git
            // https://bitbucket.org/someorg/somerepo/
            // https://bitbucket.org/someorg/somerepo
            // to
            // art://someorg/somerepo
            String org = bitbucketMatcher.group(1);
            // The lazy repo group lets the optional .git and trailing slash fall outside it, e.g.
            // somerepo.git/ yields somerepo.
            String repo = bitbucketMatcher.group(2);
            return "art://" + org + "/" + repo;
        } else {
            log.debug("Unable to convert '{}'", url);
            return url;
        }
    }
}
