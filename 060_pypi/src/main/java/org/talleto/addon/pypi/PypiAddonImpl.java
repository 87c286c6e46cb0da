/*
 * Adapts the PyPI service to the addon interface. Reindexing is delegated to the PypiService bean,
 * and package metadata read by that service is copied field by field into the addon's
 * PypiPkgMetadata and its nested PypiPkgInfo. Whether a path is a PyPI file depends only on its
 * extension.
 */
package org.talleto.addon.pypi;

import com.google.common.base.Joiner;

import org.talleto.addon.Addon;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiAddonImpl implements PypiAddon, Addon {
    private static final Logger log = LoggerFactory.getLogger(PypiAddonImpl.class);

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void reindex(LocalRepoDescriptor descriptor, boolean async) {
        ContextHelper.get().beanForType(PypiService.class).reindexRepo(descriptor, async);
    }

    @Override
    public PypiPkgMetadata getPypiMetadata(RepoPath packagePath) {
        PypiService pypiService = InternalContextHelper.get().beanForType(PypiService.class);
        PypiMetadata pypiMetadata = pypiService.getPypiMetadata(packagePath);
        // A null from the service means nothing could be extracted; callers get null, not an empty
        // holder.
        if (pypiMetadata == null) {
            log.warn("Couldn't extract metadata from package:{}", packagePath);
            return null;
        }
        PypiPkgMetadata pypiPkgMetadata = new PypiPkgMetadata();
        PypiPkgInfo pypiPkgInfo = getPypiPkgInfo(pypiMetadata);
        pypiPkgMetadata.setPypiPkgInfo(pypiPkgInfo);
        pypiPkgMetadata.setCategories(pypiMetadata.classifiers);
        pypiPkgMetadata.setObsoletes(pypiMetadata.obsoletes);
        pypiPkgMetadata.setProvides(pypiMetadata.provides);
        pypiPkgMetadata.setRequires(pypiMetadata.requires);
        pypiPkgMetadata.setRequiresPython(pypiMetadata.requiresPython);

        return pypiPkgMetadata;
    }

    @Override
    public boolean isPypiFile(RepoPath repoPath) {
        // A path counts as a PyPI file unless its extension is on PypiNaming's unsupported list.
        return !PypiNaming.isNotSupportedExtension(repoPath.getPath());
    }


    private PypiPkgInfo getPypiPkgInfo(PypiMetadata pypiMetadata) {
        PypiPkgInfo pypiPkgInfo = new PypiPkgInfo();

        // set properties according to PypiMetadata fields
        pypiPkgInfo.setAuthor(pypiMetadata.author);
        pypiPkgInfo.setName(pypiMetadata.name);
        pypiPkgInfo.setVersion(pypiMetadata.version);
        pypiPkgInfo.setAuthorEmail(pypiMetadata.authorEmail);
        pypiPkgInfo.setDownloadUrl(pypiMetadata.downloadUrl);
        pypiPkgInfo.setHomepage(pypiMetadata.homepage);
        pypiPkgInfo.setLicense(pypiMetadata.license);
        // Lists are flattened into one comma-separated string, so ["linux", "win32"] becomes
        // "linux, win32"; a missing list becomes an empty string rather than null.
        pypiPkgInfo.setPlatform(pypiMetadata.platform != null ? Joiner.on(", ").join(pypiMetadata.platform) : "");
        pypiPkgInfo.setSupportedPlatform(pypiMetadata.supportedPlatform);
        pypiPkgInfo.setKeywords(pypiMetadata.keywords != null ? Joiner.on(", ").join(pypiMetadata.keywords) : "");
        pypiPkgInfo.setSummary(pypiMetadata.summary);
        pypiPkgInfo.setRequiresPython(pypiMetadata.requiresPython);

        return pypiPkgInfo;
    }
}
