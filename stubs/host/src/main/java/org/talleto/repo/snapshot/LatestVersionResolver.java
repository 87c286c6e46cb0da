// Stand-in for the server core: resolves a dynamic version in a request's path: [RELEASE] becomes the newest release
// version folder (Maven version order), and a SNAPSHOT file name the newest unique snapshot file of its folder.
package org.talleto.repo.snapshot;

import java.util.List;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.maven.versioning.MavenVersionComparator;
import org.talleto.mime.MavenNaming;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalRequestContext;

abstract class LatestVersionResolver {

    private static final String RELEASE = "[RELEASE]";

    protected InternalRequestContext resolve(Repo repo, InternalRequestContext requestContext) {
        if (repo == null) {
            return requestContext;
        }
        InternalRepositoryService repositoryService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        String path = requestContext.getResourcePath();
        String resolved = path;
        int release = path.indexOf(RELEASE);
        if (release > 0) {
            String parent = path.substring(0, release);
            String latest = null;
            MavenVersionComparator comparator = new MavenVersionComparator();
            for (String version : repositoryService.getChildrenNames(RepoPathFactory.create(repo.getKey(), parent))) {
                if (!MavenNaming.isSnapshot(version) && (latest == null || comparator.compare(version, latest) > 0)) {
                    latest = version;
                }
            }
            if (latest == null) {
                return requestContext;
            }
            resolved = path.replace(RELEASE, latest);
        } else {
            int slash = path.lastIndexOf('/');
            String folder = slash < 0 ? "" : path.substring(0, slash);
            String name = path.substring(slash + 1);
            int snapshot = name.indexOf("SNAPSHOT");
            if (snapshot < 0 || !MavenNaming.isSnapshot(folder)) {
                return requestContext;
            }
            String prefix = name.substring(0, snapshot);
            String suffix = name.substring(snapshot + "SNAPSHOT".length());
            List<String> names = repositoryService.getChildrenNames(RepoPathFactory.create(repo.getKey(), folder));
            String latest = null;
            for (String candidate : names) {
                String middle = candidate.startsWith(prefix) && candidate.endsWith(suffix)
                        && candidate.length() > prefix.length() + suffix.length()
                        ? candidate.substring(prefix.length(), candidate.length() - suffix.length()) : "";
                if (middle.matches("\\d{8}\\.\\d{6}-\\d+") && (latest == null || candidate.compareTo(latest) > 0)) {
                    latest = candidate;
                }
            }
            if (latest == null) {
                return requestContext;
            }
            resolved = folder + "/" + latest;
        }
        RepoPath repoPath = RepoPathFactory.create(repo.getKey(), resolved);
        return new InternalRequestContext(InternalRequestFactory.createInternalRequestDisableRedirect(repoPath));
    }
}
