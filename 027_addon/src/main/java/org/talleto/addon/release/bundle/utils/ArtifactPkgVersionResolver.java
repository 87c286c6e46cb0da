/*
 * Derives an artifact's package name and version from a distribution rule's coordinate templates.
 * The constructor starts from the rule's coordinates and picks the token set for the repository
 * type and optional layout. resolve() first fills each token's value from the artifact path and
 * its properties, then substitutes those values into the inherited pkg and version fields. It
 * records per field whether a substitution changed it. Only changed fields are reported, and if
 * neither changed the result is null.
 */
package org.talleto.addon.release.bundle.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.talleto.addon.release.bundle.ArtifactNameVersion;
import org.talleto.api.bintray.distribution.rule.DistributionRuleToken;
import org.talleto.api.bintray.distribution.rule.DistributionRuleTokens;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.distribution.rule.DistributionCoordinates;
import org.talleto.descriptor.repo.distribution.rule.DistributionRule;
import org.talleto.repo.RepoPath;
import org.jalrenor.common.config.diff.DiffIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves an artifact's package name and version by replacing the tokens of a distribution rule's
 * coordinates with values taken from the artifact's path and properties.
 */
public class ArtifactPkgVersionResolver extends DistributionCoordinates {
    private static final Logger log = LoggerFactory.getLogger(ArtifactPkgVersionResolver.class);

    @DiffIgnore
    private RepoType type;

    @DiffIgnore
    private Set<DistributionRuleToken> tokens = new HashSet<>();

    @DiffIgnore
    private RepoPath repoPath;

    @DiffIgnore
    private Map<String, List<String>> pathProperties;

    /**
     * Set by replaceTokenInField once a substitution actually changes pkg; from then on pkg takes
     * no further tokens.
     */
    @DiffIgnore
    private MutableBoolean resolvePkgNameSuccess = new MutableBoolean(false);

    @DiffIgnore
    private MutableBoolean resolveVersionSuccess = new MutableBoolean(false);

    public ArtifactPkgVersionResolver(RepoPath artifactPath, DistributionRule rule, RepoType type,
            @Nullable RepoLayout layout, Map<String, List<String>> pathProperties) {
        super(rule.getDistributionCoordinates());
        this.type = type;
        this.tokens = DistributionRuleTokens.tokensByType(type, layout);
        this.pathProperties = pathProperties;
        this.repoPath = artifactPath;
    }

    public ArtifactNameVersion resolve() {
        populateTokenValue();
        replaceParamWithValue();

        boolean hasPkgName = resolvePkgNameSuccess.booleanValue();
        boolean hasVersion = resolveVersionSuccess.booleanValue();

        log.debug("Item coordinates for '{}' are: '{}:{}:{}'", repoPath.toPath(), repo, pkg, version);
        // The result can be partial: if only the version template held a token with a value, the
        // package name stays unset.
        if (hasPkgName || hasVersion) {
            ArtifactNameVersion pkgVersion = new ArtifactNameVersion();
            if (hasPkgName) {
                pkgVersion.setPackageName(pkg);
            }
            if (hasVersion) {
                pkgVersion.setVersion(version);
            }
            return pkgVersion;
        }

        return null;
    }

    private void replaceParamWithValue() {
        for (DistributionRuleToken token : tokens) {
            try {
                // After one token has changed the package name, later tokens are skipped for it. A
                // template holding two tokens therefore gets only the first one replaced, in the
                // set's iteration order.
                if (!resolvePkgNameSuccess.booleanValue()) {
                    pkg = replaceTokenInField(token, pkg, resolvePkgNameSuccess);
                }
                if (!resolveVersionSuccess.booleanValue()) {
                    version = replaceTokenInField(token, version, resolveVersionSuccess);
                }
            } catch (Exception e) {
                // A failure on one token is only logged, and the loop goes on with the next token.
                log.debug("Unable to set name or version for token: {}. {}", token.getToken(), e.getMessage());
                log.debug("Unable to set name or version", e);
            }
        }
    }

    private String replaceTokenInField(DistributionRuleToken token, String field, MutableBoolean updateSucceeded)
            throws Exception {
        if (field.contains(token.getToken())) {
            // A token without a value leaves its placeholder in place and does not mark the field
            // as resolved.
            if (token.getValue() == null) {
                return field;
            }
            // LITERAL matching and quoteReplacement stop regex metacharacters in the token, and
            // '$' or '\' in the value, from being read as pattern or group syntax.
            Matcher fieldMatcher = Pattern.compile(token.getToken(), Pattern.LITERAL)
                    .matcher(field);
            String replacedString = fieldMatcher.replaceAll(Matcher.quoteReplacement(token.getValue()));
            // Success counts only when the text really changed, so a value equal to the token
            // itself does not mark the field as resolved.
            if (!field.equals(replacedString)) {
                updateSucceeded.setValue(true);
                return replacedString;
            }
        }
        return field;
    }

    private void populateTokenValue() {
        // Values are filled for every token before any substitution starts.
        for (DistributionRuleToken token : tokens) {
            try {
                token.populateValue(repoPath, pathProperties);
            } catch (Exception e) {
                // A token whose population throws is only logged at debug level; the loop goes on
                // with the remaining tokens.
                log.debug(e.getMessage());
            }
        }
    }
}
