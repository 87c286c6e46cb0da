package org.talleto.addon.npm.repo.remote.external;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmDependencyFetcherFactory {
    private static final Logger log = LoggerFactory.getLogger(NpmDependencyFetcherFactory.class);
    private static final Pattern GIT_PATTERN = Pattern.compile(
            "^(.+):\\/\\/(?:.+@)?([\\w.-]+)(?:[/|:])([\\w.]+)(?:[/])([^#]+)(?:[.git]?)(?:[#]?)(.*)$");
    /**
     * Group 2 is the owner, 3 the repository and 4 anything after '#'. The owner may not start
     * with '.' or '-', and neither part may hold ':', '@' or '/', so "a/b#v2" matches but full
     * URLs do not.
     */
    private static final Pattern GITHUB_PATTERN = Pattern
            .compile("(github:)?([^:@%/\\s.-][^:@%/\\s]*)[/]([^:@\\s/%#]+)(?:[#]?)(.*)$");

    public static NpmRemoteFetcher create(VirtualRepoDescriptor virtualRepoDescriptor, String dependency, String packageName) {
        Matcher gitMatcher = GIT_PATTERN.matcher(dependency);
        if (gitMatcher.matches() && gitMatcher.group(1).startsWith("git")) {
            return new NpmGitFetcher(virtualRepoDescriptor, gitMatcher);
        }
        Matcher githubMatcher = GITHUB_PATTERN.matcher(dependency);
        if (githubMatcher.matches()) {
            return new NpmGitHubFetcher(virtualRepoDescriptor, githubMatcher);
        }
        if (isValidURL(dependency)) {
            return new NpmURLFetcher(virtualRepoDescriptor, dependency, packageName);
        }
        return new NpmNopFetcher(virtualRepoDescriptor);
    }

    /**
     * Only checks that new URL accepts the string, which requires a known protocol. Nothing is
     * opened.
     */
    private static boolean isValidURL(String dependency) {
        try {
            new URL(dependency);
            return true;
        } catch (MalformedURLException e) {
            log.trace("'{}' is not a valid URL.", dependency);
            return false;
        }
    }
}
