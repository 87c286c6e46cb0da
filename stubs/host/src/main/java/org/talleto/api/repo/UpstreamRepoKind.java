// Stand-in for the server core: what serves a smart remote repository's URL.
package org.talleto.api.repo;

public enum UpstreamRepoKind {
    NOT_CONFIGURED, ARTIFACTORY, EDGE, OTHER
}
