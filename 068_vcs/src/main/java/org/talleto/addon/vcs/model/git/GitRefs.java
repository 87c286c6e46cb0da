package org.talleto.addon.vcs.model.git;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tags and branches of a Git repository, in the order the remote listed them.
 */
public class GitRefs {
    public final Set<GitRef> tags = new LinkedHashSet<>();
    public final Set<GitRef> branches = new LinkedHashSet<>();

    public void add(GitRef ref) {
        (ref.isBranch ? branches : tags).add(ref);
    }

    /**
     * Adds tags known by name only (no commit behind them): the commit id is the name itself.
     */
    public void addTags(Collection<String> tagNames) {
        for (String tagName : tagNames) {
            add(new GitRef(tagName, tagName, false));
        }
    }

    /**
     * Adds the refs of the other set that this one lacks; a ref already here keeps its commit.
     */
    public void merge(GitRefs other) {
        tags.addAll(other.tags);
        branches.addAll(other.branches);
    }

    public boolean isEmpty() {
        return tags.isEmpty() && branches.isEmpty();
    }

    /**
     * Whether a tag or a branch has this name.
     */
    public boolean contains(String refName) {
        for (GitRef ref : tags) {
            if (ref.name.equals(refName)) {
                return true;
            }
        }
        for (GitRef ref : branches) {
            if (ref.name.equals(refName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tag names, in order.
     */
    public java.util.List<String> tagsRefsStrings() {
        java.util.List<String> names = new java.util.ArrayList<>();
        tags.forEach(tag -> names.add(tag.name));
        return names;
    }

    /**
     * The branch names, in order.
     */
    public java.util.List<String> branchesRefsStrings() {
        java.util.List<String> names = new java.util.ArrayList<>();
        branches.forEach(branch -> names.add(branch.name));
        return names;
    }

    /**
     * These refs as a git-upload-pack refs advertisement (pkt-lines), the form the remote sent them in.
     */
    public InputStream constructOriginalRefsStream() {
        StringBuilder out = new StringBuilder();
        out.append(pktLine("# service=git-upload-pack\n")).append("0000");
        for (GitRef ref : branches) {
            out.append(pktLine(ref.commitId + " refs/heads/" + ref.name + "\n"));
        }
        for (GitRef ref : tags) {
            out.append(pktLine(ref.commitId + " refs/tags/" + ref.name + "\n"));
        }
        out.append("0000");
        return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String pktLine(String content) {
        return String.format("%04x", content.getBytes(StandardCharsets.UTF_8).length + 4) + content;
    }
}
