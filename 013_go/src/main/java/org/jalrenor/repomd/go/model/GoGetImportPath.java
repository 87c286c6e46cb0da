/*
 * Immutable triple of import prefix, version control system and repository root, as read from a
 * go-import tag; toString rejoins them with single spaces.
 */
package org.jalrenor.repomd.go.model;

public class GoGetImportPath {

    private final String prefix;
    private final String vcs;
    private final String repoRoot;

    public GoGetImportPath(String prefix, String vcs, String repoRoot) {
        this.prefix = prefix;
        this.vcs = vcs;
        this.repoRoot = repoRoot;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getVcs() {
        return vcs;
    }

    public String getRepoRoot() {
        return repoRoot;
    }

    @Override
    public String toString() {
        return prefix + " " + vcs + " " + repoRoot;
    }
}
