// Stand-in for the server core: the permissions a user can hold.
package org.talleto.security;

public enum ArtifactoryPermission {
    READ, DEPLOY, DELETE, ANNOTATE, MANAGE
}
