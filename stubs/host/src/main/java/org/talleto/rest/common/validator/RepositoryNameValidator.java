// Stand-in for the server core: checks a new repository's key (not blank, not too long, no forbidden characters, not
// a reserved name).
package org.talleto.rest.common.validator;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.rest.common.exception.RepoConfigException;

public abstract class RepositoryNameValidator {

    private static final String FORBIDDEN_CHARS = "/\\:|?*\"<>& ";
    private static final java.util.List<String> RESERVED = java.util.Arrays.asList("repo", "list", "api", "ui",
            "webapp", "favicon.ico", ".", "..");

    public static void validateRepoName(String name, String repoType, CentralConfigService configService)
            throws RepoConfigException {
        if (StringUtils.isBlank(name)) {
            throw new RepoConfigException("Repository key cannot be empty", 400);
        }
        if (name.length() > 64) {
            throw new RepoConfigException("Repository key exceeds maximum length", 400);
        }
        if (StringUtils.containsAny(name, FORBIDDEN_CHARS)) {
            throw new RepoConfigException("Illegal Repository key: '" + name + "' contains one of " + FORBIDDEN_CHARS,
                    400);
        }
        if (RESERVED.contains(name.toLowerCase())) {
            throw new RepoConfigException("Repository key '" + name + "' is reserved", 400);
        }
    }
}
