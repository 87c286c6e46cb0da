/*
 * After a file is downloaded from a remote Bower repository, attaches a "bower.version" property
 * to it, taken from the git ref whose name matches the tarball's parent folder.
 * afterRemoteDownload first checks shouldTakeAction: the repository must be a Bower repository and
 * the path must be a Bower file. It then finds the git refs file through GitStorageInterceptor,
 * parses it and looks up the ref in either the branch list or the tag list. setVersionProperty
 * writes the property on the matching path in the "-cache" repository. Each failure is logged as a
 * warning or ends quietly, and nothing is thrown to the caller.
 */
package org.talleto.addon.bower.repo.interceptor;

import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.bower.BowerAddon;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.addon.vcs.model.git.parser.GitRefsParser;
import org.talleto.addon.vcs.repo.interceptor.GitStorageInterceptor;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Perform actions after a remote download, used to attach properties.
 */
public class BowerRemoteInterceptor implements RemoteRepoInterceptor {
    private final static Logger log = LoggerFactory.getLogger(BowerRemoteInterceptor.class);

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void afterRemoteDownload(RepoResource remoteResource) {
        // Returns at once for repositories that are not Bower or files that are not Bower files,
        // so the other downloads skip every repository lookup below.
        if (shouldTakeAction(remoteResource.getRepoPath())) {
            //Find the gitrefs object via the tarball
            //Extract the branch name/tag version
            final RepoPath tarballRepoPath = remoteResource.getRepoPath();
            RepoPath refsRepoPath = GitStorageInterceptor.getGitRefsPath(tarballRepoPath);
            // When no refs path can be derived for this tarball, there is nothing to match
            // against, so the method returns without logging.
            if (refsRepoPath == null) {
                return;
            }
            if (!repoService.exists(refsRepoPath)) {
                log.warn("Could not attach version property on '{}', gitrefs file doesn't exist.", tarballRepoPath);
                return;
            }
            // The tarball's parent folder name is taken as the ref name, so a tarball under folder
            // "v1.2.0" is matched against a ref named "v1.2.0".
            final RepoPath refFolderRepoPath = tarballRepoPath.getParent();
            if (refFolderRepoPath == null) {
                log.warn("Could not find branch name or tag version, file '{}' is not in the proper VCS layout.",
                        tarballRepoPath);
                return;
            }
            //Loop over the refs file looking for the one that matches the folder name
            try (InputStream refsStream = repoService.getResourceStreamHandle(refsRepoPath).getInputStream()) {
                GitRefs refs = GitRefsParser.parse(refsStream);
                String refName = refFolderRepoPath.getName();
                // Decides from the tarball path whether the folder names a branch or a tag, so a
                // branch and a tag with the same name cannot be confused.
                Iterable<GitRef> refsToLookIn = GitStorageInterceptor.isBranch(tarballRepoPath.getPath()) ?
                        refs.branches : refs.tags;
                // Takes the first ref whose name equals the folder name exactly; a difference in
                // case or prefix means no match.
                GitRef foundRef = Iterables.tryFind(refsToLookIn, (ref) -> StringUtils.equals(ref.name, refName)).orNull();
                if (foundRef == null) {
                    log.warn("Unable to match '{}' with any tag or branch.", refName);
                    return;
                }
                setVersionProperty(foundRef.name, tarballRepoPath);
            } catch (IOException ioe) {
                // An IOException while opening, parsing or closing the refs stream stops the
                // update; refsRepoPath is known to be non-null here.
                log.warn("Can't get Git refs at {}, aborting setting Bower version property", refsRepoPath.toPath());
            }
        }
    }

    private boolean shouldTakeAction(RepoPath path) {
        // A key that maps to no local or cached repository yields null, and the check then returns
        // false.
        LocalRepo cacheRepo = repoService.localOrCachedRepositoryByKey(path.getRepoKey());
        return cacheRepo != null && cacheRepo.getDescriptor().getType().equals(RepoType.Bower) &&
                isBowerFile(path.getPath());
    }

    private void setVersionProperty(String name, RepoPath packagePath) {
        RepoPath cachePath = cacheRepoPath(packagePath);
        Properties existingProperties = propertiesService.getProperties(cachePath);
        //The tag itself might not contain a valid version, skip if blank
        if (StringUtils.isNotBlank(name)) {
            // Strips any run of leading '=', 'v' or 'V' characters, so "v1.2.0" becomes "1.2.0"
            // and "=V2.0" becomes "2.0".
            name = name.replaceFirst("^[=vV]+", "");
            // Removes earlier values first, so the property ends up with this one value instead of
            // gaining a second one.
            existingProperties.removeAll("bower.version");
            existingProperties.put("bower.version", name);
            propertiesService.setProperties(cachePath, existingProperties, false);
        } else {
            log.warn("Couldn't resolve version from tag '{}'", name);
        }
    }

    private RepoPath cacheRepoPath(RepoPath packagePath) {
        // Adds the "-cache" suffix only when it is missing: "bower-remote" becomes
        // "bower-remote-cache", while "bower-remote-cache" stays the same. The path inside the
        // repository is kept.
        String cacheRepoKey = packagePath.getRepoKey().endsWith("-cache") ? packagePath.getRepoKey() :
                packagePath.getRepoKey() + "-cache";
        return RepoPathFactory.create(cacheRepoKey, packagePath.getPath());
    }

    private boolean isBowerFile(String filePath) {
        return addonsManager.addonByType(BowerAddon.class).isBowerFile(filePath);
    }

}
