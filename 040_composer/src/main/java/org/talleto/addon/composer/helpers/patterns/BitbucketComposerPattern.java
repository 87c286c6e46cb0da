/*
 * Turns a Bitbucket archive download URL from Composer dist metadata into this server's vcs-dists
 * URL for the same archive. The new URL is built from the repository's base URL and id, and null
 * is returned when the URL is not of this form.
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
 * Pattern used for repositories managed by bitbucket:
 *
 * https://bitbucket.org/{bitbucketuser}/{bitbucketrepo}/get/{checksum}.(zip|tar.gz|tar.bz2)
 */
@Component
class BitbucketComposerPattern extends AbstractComposerPattern {
    private static final Logger log = LoggerFactory.getLogger(BitbucketComposerPattern.class);

    BitbucketComposerPattern() {
        // Groups are 1 user, 2 repository, 3 the name before the extension, and 4 the archive
        // type. For get/abc123.tar.gz, the greedy .+ backtracks until the extension alternative
        // fits, giving abc123 and tar.gz.
        super(Pattern.compile("^https?://(?:www\\.)?bitbucket\\.org/([^/]+)/([^/]+)/get/(.+)\\." +
                "(zip|tar\\.gz|tar\\.bz2)$"));
    }

    @Override
    public String getUrl(Repo<ComposerWorkContext> repo, ComposerVersionMetadata metadata) {
        Matcher m = pattern.matcher(metadata.dist.url);
        if (m.find()) {
            String archiveType = m.group(4);
            String bitbucketUser = m.group(1);
            String bitbucketRepo = m.group(2);
            String checksum = m.group(3);
            // With repo id php-remote and the URL get/abc123.tar.gz for user u and repository r,
            // the result is {base}/api/composer/php-remote/vcs-dists/tar.gz/u/r/abc123. Trailing
            // slashes on the base are trimmed so the join never doubles a slash.
            return Joiner.on("/").join(
                    PathUtils.trimTrailingSlashes(repo.getWorkContext().getBaseUrl()),
                    "api/composer",
                    repo.getId(),
                    "vcs-dists",
                    archiveType,
                    bitbucketUser,
                    bitbucketRepo,
                    checksum
            );
        }

        // A warning and null tell the caller that no vcs-dists URL could be built.
        log.warn("Unable to construct composer metadata URL for input '{}'", metadata.dist.url);
        return null;
    }
}
