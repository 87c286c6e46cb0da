package org.talleto.addon.vcs.model.git;

import java.util.Objects;

/**
 * One ref of a Git repository as the smart-HTTP refs advertisement lists it: a branch (refs/heads) or a tag
 * (refs/tags), with the commit it points to.
 */
public class GitRef {
    public final String name;
    public final String commitId;
    public final boolean isBranch;

    public GitRef(String name, String commitId, boolean isBranch) {
        this.name = name;
        this.commitId = commitId;
        this.isBranch = isBranch;
    }

    /**
     * The archive file name of this ref, e.g. "repo1-v1.0.tar.gz"; a '/' in the ref name becomes '-'.
     */
    public String filename(String repo, String ext) {
        return repo + "-" + name.replace('/', '-') + "." + ext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GitRef)) {
            return false;
        }
        GitRef other = (GitRef) o;
        return isBranch == other.isBranch && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, isBranch);
    }

    @Override
    public String toString() {
        return (isBranch ? "refs/heads/" : "refs/tags/") + name + "@" + commitId;
    }
}
