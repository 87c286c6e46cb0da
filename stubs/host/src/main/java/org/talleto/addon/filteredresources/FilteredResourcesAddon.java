// Stand-in for the server core: the filtered-resources add-on as the core calls it; FilteredResourcesAddonDefault
// answers without a licence.
package org.talleto.addon.filteredresources;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.talleto.addon.Addon;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.fs.ZipEntryRepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.request.Request;
import org.talleto.resource.ResourceStreamHandle;

public interface FilteredResourcesAddon extends Addon {

    void toggleResourceFilterState(RepoPath repoPath, boolean filtered);

    boolean isFilteredResourceFile(ItemInfo itemInfo);

    boolean isFilteredResourceFile(Properties properties);

    /**
     * Whether the item at the path is marked as filtered (its properties, through the properties add-on).
     */
    default boolean isFilteredResourceFile(RepoPath repoPath) {
        PropertiesAddon propertiesAddon = ContextHelper.get().beanForType(AddonsManager.class)
                .addonByType(PropertiesAddon.class);
        return isFilteredResourceFile(propertiesAddon.getProperties(repoPath));
    }

    RepoResource getFilteredResource(Request request, FileInfo fileInfo, InputStream inputStream);

    String filterResource(Request request, Properties contextProperties, Reader reader) throws Exception;

    String filterResource(Reader reader, Object model) throws Exception;

    RepoResource getZipResource(Request request, FileInfo info, InputStream stream);

    ResourceStreamHandle getZipResourceHandle(ZipEntryRepoResource resource, InputStream stream,
            ChecksumsInfo checksumsInfo) throws IOException;

    String getGeneratedSettingsUsernameTemplate();

    /**
     * The template of the current user's (escaped) encrypted password; empty for the anonymous or a transient user
     * when only a known user is to get one.
     */
    default String getGeneratedSettingsUserCredentialsTemplate(boolean escape, boolean knownUserOnly) {
        AuthorizationService authService = ContextHelper.get().getAuthorizationService();
        if (knownUserOnly && (authService.isAnonymous() || authService.isTransientUser())) {
            return "";
        }
        return "${security.get" + (escape ? "Escaped" : "") + "EncryptedPassword()!\"*** Insert encrypted password here ***\"}";
    }
}
