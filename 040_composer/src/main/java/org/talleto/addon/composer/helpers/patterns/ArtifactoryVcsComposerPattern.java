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
 * Pattern used for Artifactory vcs composer distribution urls. These are used when this artifactory
 * instance is has another artifactory repo as backing. Steps:
 *
 * <ul>
 * <li>Construct base url for artifactory server</li>
 * <li>append "api/composer/{this.repoId}/vcs-dists", and then lastly
 * </li>
 * <li>append the archive type, user, repository and checksum capture groups
 * </li>
 * </ul>
 * Example: If you have:
 *
 * http://artifactory.example/artifactory/api/composer/some-repo/vcs-dists/tar.gz/someuser/somerepo/
 * 26d6a182aa1ca64ca07c8718c043f8868211ce9b
 *
 * at the end of the day you'd get:
 *
 * {baseUrl}/api/composer/{this.repoId}/vcs-dists/tar.gz/someuser/somerepo/
 * 26d6a182aa1ca64ca07c8718c043f8868211ce9b
 */

@Component
class ArtifactoryVcsComposerPattern extends AbstractComposerPattern {
    private static final Logger log = LoggerFactory.getLogger(ArtifactoryVcsComposerPattern.class);

    ArtifactoryVcsComposerPattern() {
        // Archive type may be tar.gz, zip or empty, and the checksum must be 40 hex digits. The
        // user group is greedy, so ".../zip/a/b/c/{checksum}" gives user "a/b" and repository "c".
        super(Pattern.compile("https?://.+api/composer/.+/vcs-dists/(tar\\.gz|zip|)/(.+)/(.+)/([a-fA-F0-9]{40})"));
    }

    @Override
    public String getUrl(Repo<ComposerWorkContext> repo, ComposerVersionMetadata metadata) {
        Matcher m = pattern.matcher(metadata.dist.url);
        if (m.find()) {
            String user = m.group(2);
            String repository = m.group(3);
            String checksum = m.group(4);
            // Groups are read out of order, but the joined path keeps the source order: archive
            // type, user, repository, checksum.
            String archiveType = m.group(1);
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
        // Any URL the pattern does not match yields null and a warning.
        log.warn("Unable to construct composer metadata URL for input '{}'", metadata.dist.url);
        return null;
    }
}
