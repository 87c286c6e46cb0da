// Stand-in for the server core: checks a permission of the current user on a repository for the REST resources.
package org.talleto.rest.common.util;

import javax.ws.rs.core.Response;

import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.common.exception.RestException;
import org.talleto.security.ArtifactoryPermission;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionHelper {

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * As below; with virtualDefaultDeploy, a virtual repository's permission is checked on its default deployment
     * repository.
     */
    public void assertPermission(String repoKey, ArtifactoryPermission permission, boolean virtualDefaultDeploy) {
        org.talleto.descriptor.repo.VirtualRepoDescriptor virtual = virtualDefaultDeploy
                ? org.talleto.api.context.ContextHelper.get().getRepositoryService().virtualRepoDescriptorByKey(repoKey)
                : null;
        assertPermission(virtual != null && virtual.getDefaultDeploymentRepo() != null
                ? virtual.getDefaultDeploymentRepo().getKey() : repoKey, permission);
    }

    /**
     * 403 (401 for anonymous) when the current user lacks the permission.
     */
    public void assertPermission(String repoKey, ArtifactoryPermission permission) {
        boolean allowed;
        switch (permission) {
            case READ:
                allowed = authorizationService.canRead(RepoPathFactory.repoRootPath(repoKey));
                break;
            case DEPLOY:
                allowed = authorizationService.canDeploy(RepoPathFactory.repoRootPath(repoKey));
                break;
            case ANNOTATE:
                allowed = authorizationService.canAnnotate(RepoPathFactory.repoRootPath(repoKey));
                break;
            case MANAGE:
                allowed = authorizationService.canManage(RepoPathFactory.repoRootPath(repoKey));
                break;
            default:
                allowed = authorizationService.hasPermission(permission);
        }
        if (!allowed) {
            boolean anonymous = "anonymous".equals(authorizationService.currentUsername());
            throw new RestException(anonymous ? Response.Status.UNAUTHORIZED.getStatusCode()
                    : Response.Status.FORBIDDEN.getStatusCode(),
                    "The user '" + authorizationService.currentUsername() + "' needs " + permission
                            + " permission on '" + repoKey + "'");
        }
    }
}
