// Stand-in for the server core: a permission target over repositories.
package org.talleto.security;

import java.util.List;

public interface RepoPermissionTarget extends PermissionTarget {

    List<String> getRepoKeys();
}
