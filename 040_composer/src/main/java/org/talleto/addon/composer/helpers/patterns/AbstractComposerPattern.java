package org.talleto.addon.composer.helpers.patterns;

import java.util.regex.Pattern;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;

public abstract class AbstractComposerPattern {
    /**
     * Subclasses match this against dist.url in getUrl.
     */
    Pattern pattern;

    AbstractComposerPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Get a metadata URL to retrieve the composer version metadata. Return null if a composer
     * tarball cannot be constructed for any reason.
     */
    public abstract String getUrl(Repo<ComposerWorkContext> repo, ComposerVersionMetadata metadata);

    /**
     * Return whether or not this pattern is even associated with the given url.
     */
    public boolean accepts(String s) {
        // The whole string must match; a match found only inside a longer URL is not accepted.
        return this.pattern.matcher(s).matches();
    }

}
