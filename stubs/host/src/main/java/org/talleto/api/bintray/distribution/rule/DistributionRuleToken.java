// Stand-in for the server core: a token of distribution coordinates ("[module]", "${packageName}") and the value it
// takes for an artifact.
package org.talleto.api.bintray.distribution.rule;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.talleto.repo.RepoPath;

public abstract class DistributionRuleToken {

    private final String token;
    protected String value;

    protected DistributionRuleToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * The value found for the artifact; null until found.
     */
    public String getValue() {
        return value;
    }

    /**
     * Finds the token's value for the artifact (its path and properties, layout tokens among them under their
     * bracketed names).
     *
     * @throws Exception when the artifact has no value for it
     */
    public abstract void populateValue(RepoPath path, Map<String, List<String>> pathProperties) throws Exception;

    protected static String firstValue(Map<String, List<String>> pathProperties, String key) throws Exception {
        List<String> values = pathProperties.get(key);
        if (values == null || values.isEmpty() || values.get(0) == null) {
            throw new Exception("No value for " + key);
        }
        return values.get(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DistributionRuleToken && token.equals(((DistributionRuleToken) o).token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token);
    }
}
