/*
 * Turns a GitHub API zipball or tarball URL from Composer dist metadata into this server's
 * vcs-dists URL. The user, repository and archive type come from the URL, and the checksum comes
 * from the metadata's dist reference.
 */
package org.talleto.addon.composer.helpers.patterns;

import com.google.common.base.Joiner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pattern used for repositories managed by github.
 *
 * https://api.github.com/repos/{githubuser}/{githubrepo}/{archivetype}ball/...
 */
@Component
public class GithubApiComposerPattern extends AbstractComposerPattern {
    private static final Logger log = LoggerFactory.getLogger(GithubApiComposerPattern.class);

    GithubApiComposerPattern() {
        // Groups are 1 user, 2 repository, and 3 zip or tar, without the ball suffix. The path
        // after zipball or tarball is optional and not captured.
        super(Pattern.compile("^https?://api\\.github\\.com/repos/([^/]+)/([^/]+)/(zip|tar)ball(?:/.+)?$"));
    }

    @Override
    public String getUrl(Repo<ComposerWorkContext> repo, ComposerVersionMetadata metadata) {
        Matcher m = pattern.matcher(metadata.dist.url);
        // matches() checks the whole URL, which the pattern's anchors already require.
        if (m.matches()) {
            String githubUser = m.group(1);
            String githubRepo = m.group(2);
            String archiveType = m.group(3);
            // The URL may end right after zipball or tarball, so the reference is the only source
            // of a checksum. It must be non-null, as Guava's Joiner throws NullPointerException on
            // null parts. The archive type stays plain tar here, with no .gz added.
            String checksum = metadata.dist.reference;
            return Joiner.on("/").join(
                    PathUtils.trimTrailingSlashes(repo.getWorkContext().getBaseUrl()),
                    "api/composer",
                    repo.getId(),
                    "vcs-dists",
                    archiveType,
                    githubUser,
                    githubRepo,
                    checksum
            );
        }

        // A warning and null tell the caller that the URL is not a GitHub API archive link.
        log.warn("Unable to construct composer metadata URL for input '{}'", metadata.dist.url);
        return null;
    }
}
