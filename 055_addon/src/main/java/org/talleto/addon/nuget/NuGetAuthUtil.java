package org.talleto.addon.nuget;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.service.InternalRepositoryService;

/**
 * The authentication rules of NuGet repositories.
 */
public abstract class NuGetAuthUtil {

    private NuGetAuthUtil() {
    }

    /**
     * Whether the repository forces NuGet clients to authenticate.
     */
    public static boolean forceAuthIsNeededForRepo(String repoKey) {
        RepoDescriptor descriptor = ContextHelper.get().beanForType(InternalRepositoryService.class)
                .repoDescriptorByKey(repoKey);
        return descriptor != null && descriptor.isForceNugetAuthentication();
    }

    /**
     * Whether an anonymous client may read the root of a repository that forces authentication (so that it learns
     * the feed exists before it sends credentials); nuget.allowRootGetWithAnon.
     */
    public static boolean repoAllowsAnonymousRootGet(String repoKey) {
        return ConstantValues.nuGetAllowRootGetWithAnon.getBoolean() && forceAuthIsNeededForRepo(repoKey);
    }
}
