/*
 * Plain mutable holder for the three parts of a parsed authenticate command.
 */
package org.talleto.addon.gitlfs;

public class GitLfsCommandDetails {
    public String repoKey;
    public String operation;
    public String blobDigest;
}
