/*
 * Turns a GitHub web archive link, ending in .zip, .tar or .tar.gz under /archive/, into this
 * server's vcs-dists URL. The user, repository and archive type come from the URL, and the
 * checksum comes from the metadata's dist reference.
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
 * https://github.com/{githubuser}/{githubrepo}/archive/1.11.4.{archivetype} https://github
 * .com/{githubuser}/{githubrepo}/archive/jquery-1.11.4.{archivetype}.gz
 */
@Component
public class GithubWebComposerPattern extends AbstractComposerPattern {
    private static final Logger log = LoggerFactory.getLogger(GithubWebComposerPattern.class);

    GithubWebComposerPattern() {
        // Groups are 1 user, 2 repository, and 3 zip or tar. The optional .gz suffix is not
        // captured, so archive/v1.tar.gz and archive/v1.tar both yield tar.
        super(Pattern.compile("^https?://(?:www\\.)?github\\.com/([^/]+)/([^/]+)/archive/.+\\.(zip|tar)" +
                "(?:\\.gz)?$"));
    }

    @Override
    public String getUrl(Repo<ComposerWorkContext> repo, ComposerVersionMetadata metadata) {
        Matcher m = pattern.matcher(metadata.dist.url);
        if (m.find()) {
            String githubUser = m.group(1);
            String githubRepo = m.group(2);
            String archiveType = m.group(3);
            // Since a .gz suffix is not captured, tar is always rewritten to tar.gz and zip is
            // kept as is. The two forms above therefore both map to the tar.gz archive type.
            String effectiveArchiveType = "tar".equals(archiveType) ? archiveType + ".gz" : archiveType;
            //We use 'reference' here since metadata.dist.url may end with a branch name, e.g.
            //"https://github.com/{githubuser}/{githubrepo}/archive/{branch}.zip",
            //while reference is a commit signature
            String checksum = metadata.dist.reference;

            // For github.com/u/r/archive/main.zip with reference abc123, the result is
            // {base}/api/composer/{repo id}/vcs-dists/zip/u/r/abc123. The branch name main does
            // not appear in the result.
            return Joiner.on("/").join(
                    PathUtils.trimTrailingSlashes(repo.getWorkContext().getBaseUrl()),
                    "api/composer",
                    repo.getId(),
                    "vcs-dists",
                    effectiveArchiveType,
                    githubUser,
                    githubRepo,
                    checksum
            );
        }

        // A warning and null tell the caller that the URL is not a GitHub web archive link.
        log.warn("Unable to construct composer metadata URL for input '{}'", metadata.dist.url);
        return null;
    }
}
