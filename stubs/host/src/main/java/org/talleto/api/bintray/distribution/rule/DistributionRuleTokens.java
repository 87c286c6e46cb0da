// Stand-in for the server core: the tokens of distribution rules for a package type: the repository's layout tokens
// and the type's property tokens (npm.name/npm.version, deb.name/deb.version).
package org.talleto.api.bintray.distribution.rule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.util.RepoLayoutUtils;

public abstract class DistributionRuleTokens {

    public static Set<DistributionRuleToken> tokensByType(RepoType type, @Nullable RepoLayout layout) {
        Set<DistributionRuleToken> tokens = new HashSet<>();
        if (layout != null) {
            for (String layoutToken : RepoLayoutUtils.getLayoutTokens(layout)) {
                tokens.add(new PropertyToken(layoutToken, layoutToken));
            }
        }
        if (type == RepoType.Npm) {
            tokens.add(new PropertyToken("${packageName}", "npm.name"));
            tokens.add(new PropertyToken("${packageVersion}", "npm.version"));
        } else if (type == RepoType.Debian) {
            tokens.add(new PropertyToken("${packageName}", "deb.name"));
            tokens.add(new PropertyToken("${packageVersion}", "deb.version"));
        }
        return tokens;
    }

    /**
     * A token whose value is the first value of a property of the artifact.
     */
    static class PropertyToken extends DistributionRuleToken {

        private final String propertyKey;

        PropertyToken(String token, String propertyKey) {
            super(token);
            this.propertyKey = propertyKey;
        }

        @Override
        public void populateValue(RepoPath path, Map<String, List<String>> pathProperties) throws Exception {
            value = firstValue(pathProperties, propertyKey);
        }
    }
}
