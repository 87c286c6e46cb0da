/*
 * Turns local, remote and virtual repository descriptors into config objects whose detail depends
 * on the caller's rights. Each getter first rewrites the package type to its effective type, then
 * returns the full config to admins, a reduced public config to users with permissions on the
 * repository root, and otherwise throws AuthorizationRestException. A remote repo that shares its
 * configuration is returned in full to any caller once its credentials and local address are
 * blanked. A virtual repo's public config lists only those aggregated repos the user may also
 * access.
 */
package org.talleto.addon.rest.util;

import java.util.List;
import java.util.stream.Collectors;

import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.CommonRepoConfig;
import org.talleto.repo.HttpRepositoryConfigurationImpl;
import org.talleto.repo.LocalRepositoryConfigurationImpl;
import org.talleto.repo.PublicLocalRepoConfig;
import org.talleto.repo.PublicRemoteRepoConfig;
import org.talleto.repo.PublicVirtualRepoConfig;
import org.talleto.repo.RepositoryConfigurationBase;
import org.talleto.repo.VirtualRepositoryConfigurationImpl;
import org.talleto.rest.exception.AuthorizationRestException;

/**
 * Builds repo config objects according to the permissions of the current user.
 *
 */
public class RepoConfigHelper {

    /**
     * The public form keeps only key, type, package type and description.
     */
    public static CommonRepoConfig getLocalConfig(LocalRepoDescriptor descriptor, AuthorizationService authService,
            String repoKey) {
        LocalRepositoryConfigurationImpl config = new LocalRepositoryConfigurationImpl(descriptor);
        convertRepoPackageType(config);

        // If is admin, that return original config
        if (authService.isAdmin()) {
            return config;
        }
        if (authService.userHasPermissionsOnRepositoryRoot(repoKey)) {
            return new PublicLocalRepoConfig(config.getKey(), config.getType(), config.getPackageType(),
                    config.getDescription());
        }
        throw new AuthorizationRestException();
    }

    public static CommonRepoConfig getHTTPRepoConfig(RemoteRepoDescriptor descriptor, AuthorizationService authService,
            String repoKey) {
        // The cast requires the remote descriptor to be an HttpRepoDescriptor; any other subtype
        // throws ClassCastException before any permission check.
        HttpRepositoryConfigurationImpl config = new HttpRepositoryConfigurationImpl((HttpRepoDescriptor) descriptor);
        convertRepoPackageType(config);

        // If is admin, that return original config
        if (authService.isAdmin()) {
            return config;
        } else if (descriptor.isShareConfiguration()) {
            removeSensitiveInfoFromSharedRepo(config);
            return config;
        } else if (authService.userHasPermissionsOnRepositoryRoot(repoKey)) {
            // The public remote form adds the URL to the four fields the local form keeps.
            return new PublicRemoteRepoConfig(config.getKey(), config.getType(), config.getPackageType(),
                    config.getDescription(), config.getUrl());
        }
        throw new AuthorizationRestException();
    }

    public static CommonRepoConfig getVirtualRepoConfig(VirtualRepoDescriptor descriptor,
            AuthorizationService authService, String repoKey) {
        VirtualRepositoryConfigurationImpl config = new VirtualRepositoryConfigurationImpl(descriptor);
        convertRepoPackageType(config);

        // If is admin, that return original config
        if (authService.isAdmin()) {
            return config;
        }
        if (authService.userHasPermissionsOnRepositoryRoot(repoKey)) {
            // The user may see the virtual repo yet not every repo it aggregates, so the list is
            // narrowed per member.
            List<String> aggregatedRepos = filterReposByPermissions(config.getRepositories(), authService);
            return new PublicVirtualRepoConfig(config.getKey(), config.getType(), config.getPackageType(),
                    config.getDescription(), aggregatedRepos);
        }
        throw new AuthorizationRestException();
    }

    /**
     * Keeps the original order and drops each key whose root the user has no permission on; yields
     * an empty list if none pass.
     */
    private static List<String> filterReposByPermissions(List<String> repos, AuthorizationService authService) {
        List<String> filteredRepos = repos.stream()
                .filter(authService::userHasPermissionsOnRepositoryRoot)
                .collect(Collectors.toList());
        return filteredRepos;
    }

    /**
     * Mutates the config built for this call so username, password and local address come out
     * blank.
     */
    private static void removeSensitiveInfoFromSharedRepo(HttpRepositoryConfigurationImpl config) {
        config.setUsername("");
        config.setPassword("");
        config.setLocalAddress("");
    }

    /**
     * Normalises the stored package type through RepoType so all three getters report the
     * effective type, not the one written in the descriptor.
     */
    private static void convertRepoPackageType(RepositoryConfigurationBase config) {
        String packageType = config.getPackageType();
        String convertedType = RepoType.fromType(packageType).getEffectiveType();
        config.setPackageType(convertedType);
    }

}
