// Stand-in for the server core: the permission targets (ACLs of repositories; of builds and release bundles for the v2
// API), in memory, by name.
package org.talleto.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AclService;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.model.xstream.security.MutableRepoAclImpl;
import org.talleto.model.xstream.security.RepoPermissionTargetImpl;

@Service
public class AclServiceImpl implements AclService {

    private final Map<String, RepoAcl> acls = new ConcurrentHashMap<>();
    private final Map<String, RepoAcl> buildAcls = new ConcurrentHashMap<>();
    private final Map<String, RepoAcl> releaseBundleAcls = new ConcurrentHashMap<>();

    @Override
    public List<RepoAcl> getAllRepoAcls() {
        return new ArrayList<>(acls.values());
    }

    @Override
    public RepoAcl getRepoAcl(String permissionTargetName) {
        return acls.get(permissionTargetName);
    }

    @Override
    public void createAcl(MutableAcl<? extends PermissionTarget> acl) {
        acls.put(acl.getPermissionTarget().getName(), (RepoAcl) acl);
    }

    @Override
    public void updateAcl(MutableAcl<? extends PermissionTarget> acl) {
        acls.put(acl.getPermissionTarget().getName(), (RepoAcl) acl);
        securityInterceptors().forEach(interceptor -> interceptor.onPermissionsUpdate(acl));
    }

    @Override
    public void deleteAcl(Acl<? extends PermissionTarget> acl) {
        acls.remove(acl.getPermissionTarget().getName());
        securityInterceptors().forEach(interceptor -> interceptor.onPermissionsDelete(acl));
    }

    private static java.util.Collection<org.talleto.security.interceptor.SecurityConfigurationChangesInterceptor> securityInterceptors() {
        return org.talleto.api.context.ContextHelper.get()
                .beansForType(org.talleto.security.interceptor.SecurityConfigurationChangesInterceptor.class).values();
    }

    @Override
    public PermissionTargetAcls getPermissionTargetAcls(String name) {
        return new PermissionTargetAcls(name, acls.get(name), buildAcls.get(name), releaseBundleAcls.get(name));
    }

    @Override
    public void savePermissionTargetAcls(PermissionTargetAcls targetAcls) {
        save(acls, targetAcls.getName(), targetAcls.getRepoAcl());
        save(buildAcls, targetAcls.getName(), targetAcls.getBuildAcl());
        save(releaseBundleAcls, targetAcls.getName(), targetAcls.getReleaseBundleAcl());
    }

    private static void save(Map<String, RepoAcl> section, String name, RepoAcl acl) {
        if (acl == null) {
            section.remove(name);
        } else {
            section.put(name, acl);
        }
    }

    @Override
    public java.util.Set<String> getAllPermissionTargetNames() {
        java.util.Set<String> names = new java.util.TreeSet<>(acls.keySet());
        names.addAll(buildAcls.keySet());
        names.addAll(releaseBundleAcls.keySet());
        return names;
    }

    @Override
    public List<String> convertCachedRepoKeysToRemote(List<String> repoKeys) {
        return repoKeys.stream().map(AclServiceImpl::remoteKeyOfCache).collect(Collectors.toList());
    }

    @Override
    public RepoAcl convertNewAclCachedRepoKeysToRemote(MutableRepoAclImpl acl) {
        RepoPermissionTargetImpl target = new RepoPermissionTargetImpl(acl.getPermissionTarget());
        target.setRepoKeys(convertCachedRepoKeysToRemote(target.getRepoKeys()));
        acl.setPermissionTarget(target);
        return acl;
    }

    private static String remoteKeyOfCache(String repoKey) {
        if (repoKey.endsWith("-cache")) {
            String remoteKey = repoKey.substring(0, repoKey.length() - "-cache".length());
            RepoDescriptor remote = ContextHelper.get().getRepositoryService().repoDescriptorByKey(remoteKey);
            if (remote instanceof RemoteRepoDescriptor) {
                return remoteKey;
            }
        }
        return repoKey;
    }
}
