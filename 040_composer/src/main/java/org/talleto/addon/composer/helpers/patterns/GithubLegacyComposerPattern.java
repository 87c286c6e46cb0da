/*
 * Turns a legacy GitHub zipball or tarball URL from Composer dist metadata into this server's
 * vcs-dists URL. Every part, including the checksum, is taken from the URL itself.
 */
package org.talleto.addon.composer.helpers.patterns;

import com.google.common.base.Joiner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pattern used for repositories managed by github:
 *
 * https://github.com/{githubuser}/{githubrepo}/{legacyarchivetype}ball/...
 */
@Component
class GithubLegacyComposerPattern extends AbstractComposerPattern {
    private static final Logger log = LoggerFactory.getLogger(GithubLegacyComposerPattern.class);

    GithubLegacyComposerPattern() {
        // Groups are 1 user, 2 repository, 3 zip or tar, and 4 everything after zipball/ or
        // tarball/. For github.com/u/r/tarball/1a2b this gives type tar, user u, repository r and
        // checksum 1a2b.
        super(Pattern.compile("^https?://(?:www\\.)?github\\.com/([^/]+)/([^/]+)/(zip|tar)ball/(.+)$"));
    }

    @Override
    public String getUrl(Repo<ComposerWorkContext> repo, ComposerVersionMetadata metadata) {
        Matcher m = pattern.matcher(metadata.dist.url);
        if (m.find()) {
            String user = m.group(1);
            String repository = m.group(2);
            String archiveType = m.group(3);
            String checksum = m.group(4);
            // Unlike the API and web patterns, the checksum is group 4 of the URL rather than
            // dist.reference. A group 4 that contains slashes is joined unchanged, adding extra
            // path segments.
            return Joiner.on("/").join(
                    PathUtils.trimTrailingSlashes(repo.getWorkContext().getBaseUrl()),
                    "api/composer",
                    repo.getId(),
                    "vcs-dists",
                    archiveType,
                    user,
                    repository,
                    checksum
            );
        }
        // A warning and null tell the caller that the URL is not a legacy GitHub archive link.
        log.warn("Unable to construct composer metadata URL for input '{}'", metadata.dist.url);
        return null;
    }
}
