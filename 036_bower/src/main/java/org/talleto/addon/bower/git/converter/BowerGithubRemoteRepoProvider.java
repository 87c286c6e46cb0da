package org.talleto.addon.bower.git.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BowerGithubRemoteRepoProvider extends BowerRemoteRepoProvider {

    private static final Logger log = LoggerFactory.getLogger(BowerGithubRemoteRepoProvider.class);

    private static final String PROTOCOL = "^(http(s)?://github.com/|(ssh://)?git@github.com:|git://github.com/)";
    /**
     * The captured org keeps its trailing slash, which is why convertUrl joins org and repo
     * without adding one.
     */
    private static final String ORG = "(?<org>[^/\\s]+?/)";
    private static final String REPO = "(?<repo>[^/\\s]+?)(?:\\.git)?/?$";

    private static final Pattern GITHUB_PATTERN =
            // proto  host                  account                 repo
            Pattern.compile( PROTOCOL
                            + ORG
                            + REPO
            );

    @Override
    public String convertUrl(String url) {
        // Strip any leading "git+" (git+http+ssh, git+https)
        url = url.replaceAll("^git\\+", ""); // remove leading 'git+'
        Matcher githubMatcher = GITHUB_PATTERN.matcher(url);
        if (githubMatcher.matches()) {
            // converts
            // ssh://git@github.com:someorg/somerepo.git
            // https://github.com/someorg/somerepo.git
            // https://github.com/someorg/somerepo/
            // https://github.com/someorg/somerepo
            // git://github.com/someorg/somerepo.git
            // to
            // art://someorg/somerepo
            String org = githubMatcher.group("org");
            String repo = githubMatcher.group("repo");
            return "art://" + org + repo;
        } else {
            log.debug("Unable to convert '{}'", url);
            return url;
        }
    }
}
