// Stand-in for the server core: its default (unlicensed) filtered-resources add-on: no file is filtered, templates
// and archive entries are not served.
package org.talleto.addon.filteredresources;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.springframework.stereotype.Component;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.fs.ZipEntryRepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.request.Request;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;

@Component
public class FilteredResourcesAddonDefault implements FilteredResourcesAddon {

    @Override
    public void toggleResourceFilterState(RepoPath repoPath, boolean filtered) {
        throw new UnsupportedOperationException("Filtered resources need a licence");
    }

    @Override
    public boolean isFilteredResourceFile(ItemInfo itemInfo) {
        return false;
    }

    @Override
    public boolean isFilteredResourceFile(Properties properties) {
        return false;
    }

    @Override
    public boolean isFilteredResourceFile(RepoPath repoPath) {
        return false;
    }

    @Override
    public RepoResource getFilteredResource(Request request, FileInfo fileInfo, InputStream inputStream) {
        return new UnfoundRepoResource(fileInfo.getRepoPath(), "Filtered resources need a licence", 400);
    }

    @Override
    public String filterResource(Request request, Properties contextProperties, Reader reader) {
        throw new UnsupportedOperationException("Filtered resources need a licence");
    }

    @Override
    public String filterResource(Reader reader, Object model) {
        throw new UnsupportedOperationException("Filtered resources need a licence");
    }

    @Override
    public RepoResource getZipResource(Request request, FileInfo info, InputStream stream) {
        return new UnfoundRepoResource(request.getRepoPath(), "Archive entries need a licence", 400);
    }

    @Override
    public ResourceStreamHandle getZipResourceHandle(ZipEntryRepoResource resource, InputStream stream,
            ChecksumsInfo checksumsInfo) throws IOException {
        throw new IOException("Archive entries need a licence");
    }

    @Override
    public String getGeneratedSettingsUsernameTemplate() {
        return "";
    }
}
