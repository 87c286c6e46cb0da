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
 * Pattern used for Artifactory direct composer distribution urls. These are used when this
 * artifactory instance is has another artifactory repo as backing. Steps:
 *
 * <ul>
 * <li>Construct base url for artifactory server</li>
 * <li>append "api/composer/{this.repoId}/direct-dists", and then lastly
 * </li>
 * <li>append capture group 1
 * </li>
 * </ul>
 * Example: If you has:
 *
 * http://artifactory.example/artifactory/api/composer/some-repo/direct-dists/com/acme/dev/composer/0.1.0
 *
 * at the end of the day you'd get:
 *
 * {baseUrl}/api/composer/{this.repoId}/direct-dists/com/acme/dev/composer/0.1.0
 */
@Component
public class ArtifactoryDirectComposerPattern extends AbstractComposerPattern {
    private static final Logger log = LoggerFactory.getLogger(ArtifactoryDirectComposerPattern.class);

    ArtifactoryDirectComposerPattern() {
        // The greedy prefix makes group 1 everything after the last "/direct-dists/", for example
        // "com/acme/dev/composer/0.1.0".
        super(Pattern.compile("https?://.+api/composer/.+/direct-dists/(.+)"));
    }

    @Override
    public String getUrl(Repo<ComposerWorkContext> repo, ComposerVersionMetadata metadata) {
        Matcher m = pattern.matcher(metadata.dist.url);
        if (m.find()) {
            String path = m.group(1);
            // Slashes are trimmed at both joins so no separator is doubled. Only the base URL and
            // repo id change; the captured path is kept as is.
            return Joiner.on("/").join(
                    PathUtils.trimTrailingSlashes(repo.getWorkContext().getBaseUrl()),
                    "api/composer",
                    repo.getId(),
                    "direct-dists",
                    PathUtils.trimLeadingSlashes(path)
            );
        }
        // Any URL the pattern does not match yields null and a warning.
        log.warn("Unable to construct composer metadata URL for input '{}'", metadata.dist.url);
        return null;
    }
}
