// Stand-in for the server core: makes file information objects.
package org.talleto.factory;

import org.talleto.model.xstream.fs.ItemInfoImpl;
import org.talleto.fs.MutableFileInfo;
import org.talleto.repo.RepoPath;

public abstract class InfoFactoryHolder implements InfoFactory {

    private static final InfoFactoryHolder INSTANCE = new InfoFactoryHolder() {
    };

    public static InfoFactoryHolder get() {
        return INSTANCE;
    }

    /**
     * The XStream of the items' metadata as XML: properties are {@code <properties>}, download statistics
     * {@code <stats>}.
     */
    public com.thoughtworks.xstream.XStream getFileSystemXStream() {
        com.thoughtworks.xstream.XStream xStream = new com.thoughtworks.xstream.XStream();
        xStream.allowTypesByWildcard(new String[]{"org.talleto.**"});
        xStream.alias("properties", org.talleto.model.xstream.fs.PropertiesImpl.class);
        xStream.alias("properties", org.talleto.md.Properties.class);
        xStream.alias("stats", org.talleto.fs.StatsInfo.class);
        return xStream;
    }

    public org.talleto.md.Properties createProperties() {
        return new org.talleto.model.xstream.fs.PropertiesImpl();
    }

    public org.talleto.fs.FolderInfo createFolderInfo(RepoPath repoPath) {
        return new ItemInfoImpl(repoPath, true);
    }

    public MutableFileInfo createFileInfo(RepoPath repoPath) {
        return new ItemInfoImpl(repoPath, false);
    }

    public org.talleto.security.MutableGroupInfo createGroup() {
        return new org.talleto.security.MutableGroupInfoImpl();
    }

    @Override
    public org.talleto.security.MutableGroupInfo createGroup(String groupName) {
        org.talleto.security.MutableGroupInfo group = createGroup();
        group.setGroupName(groupName);
        return group;
    }

    @Override
    public org.talleto.security.MutableUserInfo copyUser(org.talleto.security.UserInfo user) {
        org.talleto.security.MutableUserInfoImpl copy = new org.talleto.security.MutableUserInfoImpl(user.getUsername());
        copy.setPassword(user.getPassword());
        copy.setEmail(user.getEmail());
        copy.setAdmin(user.isAdmin());
        copy.setTransientUser(user.isTransientUser());
        copy.setGroups(user.getGroups());
        copy.setRealm(user.getRealm());
        copy.setUpdatableProfile(user.isUpdatableProfile());
        copy.setSalt(user.getSalt());
        copy.setPasswordDisabled(user.isPasswordDisabled());
        copy.setPolicyManager(user.isPolicyManager());
        copy.setWatchManager(user.isWatchManager());
        copy.setReportsManager(user.isReportsManager());
        return copy;
    }

    /**
     * A copy of the access control list that can be changed.
     */
    public org.talleto.security.MutableAcl<org.talleto.security.RepoPermissionTarget> copyRepoAcl(
            org.talleto.security.RepoAcl acl) {
        return new org.talleto.model.xstream.security.MutableRepoAclImpl(acl);
    }
}
