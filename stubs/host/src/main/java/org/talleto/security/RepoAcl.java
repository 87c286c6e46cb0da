// Stand-in for the server core: the access control list of a repository permission target.
package org.talleto.security;

public interface RepoAcl extends Acl<RepoPermissionTarget> {
}
