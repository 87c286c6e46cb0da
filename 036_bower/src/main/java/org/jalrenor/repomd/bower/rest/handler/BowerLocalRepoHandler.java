// Stand-in for the maker's Bower repository-metadata library: answers Bower calls from the packages a local (or cache)
// repository holds, found by their bower.name and bower.version attributes.
package org.jalrenor.repomd.bower.rest.handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerMetadataIndexer;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;
import org.jalrenor.repomd.bower.rest.BowerRequestContext;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;

import com.google.common.collect.ImmutableMap;

/**
 * Every call looks up the repository afresh for artifacts whose name attribute equals the package
 * name. Versions come from each artifact's version attribute. Nothing is cached between calls, so
 * a package deployed a moment ago is visible on the next request.
 */
public class BowerLocalRepoHandler implements BowerRepoHandler {

    /**
     * A local package is asked for as art://repoKey/name: gitOrg is the repository, gitRepo the package name, and
     * its versions are the tags.
     */
    @Override
    public Response gitFetchPackage(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo, String version,
            BowerRequestContext context) {
        List<Artifact> packages = packages(repo, gitRepo);
        if (packages.isEmpty()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        // "*" picks the newest stored version, as BowerPackageInfo.compareTo orders them. For
        // example, 1.10.0 beats 1.9.0 because 10 > 9 numerically. Any other value, a range such as
        // ~1.2.0 included, is compared as a plain string after findVersion drops its leading =, v
        // or V.
        String wanted = StringUtils.equals(version, "*") ? newest(repo, packages) : version;
        Artifact found = findVersion(repo, packages, wanted);
        if (found == null) {
            // The 404 lists every stored version attribute as an available tag. The branch list
            // stays empty, since these packages have none.
            GitRefs refs = refs(repo, packages);
            List<String> tags = new ArrayList<>();
            refs.tags.forEach(tag -> tags.add(tag.name));
            return BowerUtils.constructVerNotFoundResponse(version, tags, new ArrayList<>());
        }
        return stream(repo, found);
    }

    @Override
    public Response gitRefs(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo) {
        List<Artifact> packages = packages(repo, gitRepo);
        if (packages.isEmpty()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        // Each package with a version attribute becomes a tag named by that version, so the Git
        // client sees the stored versions as tags.
        return Response.ok().entity(refs(repo, packages).constructOriginalRefsStream()).build();
    }

    @Override
    public Response downloadTag(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
            String tagName) {
        // With no package of that name, the list is empty, findVersion returns null, and the
        // answer is the same 404 as for a missing version.
        Artifact found = findVersion(repo, packages(repo, gitRepo), tagName);
        return found == null ? BowerUtils.constructPkgNotFoundResponse() : stream(repo, found);
    }

    /**
     * Local packages have versions only, no branches.
     */
    @Override
    public Response downloadBranch(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg,
            String gitRepo, String branchName) {
        return BowerUtils.constructPkgNotFoundResponse();
    }

    @Override
    public Response packageInfo(Repo<BowerWorkContext> repo, String packageName) {
        List<Artifact> packages = packages(repo, packageName);
        if (packages.isEmpty()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        return Response.ok(info(repo, packageName, packages)).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Names are registered on remote repositories only.
     */
    @Override
    public Response register(Repo<BowerWorkContext> repo, String name, String url) {
        // Answers 400 with a plain-text message that names the repository.
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN_TYPE)
                .entity("Registering packages is not supported by local repository " + repo.getId()).build();
    }

    /**
     * The packages whose name holds the search string, case ignored.
     */
    @Override
    public Response search(Repo<BowerWorkContext> repo, String searchString) {
        // A package stored in several versions carries its name on each artifact. The set keeps
        // each name once, in the order findArtifacts returns them.
        Set<String> names = new LinkedHashSet<>();
        for (Artifact artifact : repo.findArtifacts(ImmutableMap.of(BowerMetadataIndexer.NAME, "*"))) {
            Object name = repo.getAttribute(artifact.getPath(), BowerMetadataIndexer.NAME);
            if (name != null && StringUtils.containsIgnoreCase(name.toString(), searchString)) {
                names.add(name.toString());
            }
        }
        Set<BowerPackageInfo> found = new LinkedHashSet<>();
        for (String name : names) {
            // Each matched name costs another lookup plus a newest-version scan of its packages.
            found.add(info(repo, name, packages(repo, name)));
        }
        return Response.ok(found).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response download(Repo<BowerWorkContext> repo, String filename, BowerRequestContext context) {
        // The filename is the artifact's path in the repository, not a package name.
        Artifact artifact = repo.artifact(filename);
        return artifact == null ? BowerUtils.constructPkgNotFoundResponse() : stream(repo, artifact);
    }

    private List<Artifact> packages(Repo<BowerWorkContext> repo, String name) {
        List<Artifact> found = new ArrayList<>();
        // The results are copied into a list so that callers can test for emptiness and walk them
        // more than once.
        repo.findArtifacts(ImmutableMap.of(BowerMetadataIndexer.NAME, name)).forEach(found::add);
        return found;
    }

    private BowerPackageInfo info(Repo<BowerWorkContext> repo, String name, List<Artifact> packages) {
        BowerPackageInfo info = new BowerPackageInfo();
        info.name = name;
        info.url = "art://" + repo.getId() + "/" + name;
        info.version = newest(repo, packages);
        return info;
    }

    private GitRefs refs(Repo<BowerWorkContext> repo, List<Artifact> packages) {
        GitRefs refs = new GitRefs();
        for (Artifact artifact : packages) {
            Object version = repo.getAttribute(artifact.getPath(), BowerMetadataIndexer.VERSION);
            if (version != null) {
                refs.add(new GitRef(version.toString(), commitId(repo, artifact), false));
            }
        }
        return refs;
    }

    /**
     * The sha1 of the package stands for the commit a Git tag would point at.
     */
    private String commitId(Repo<BowerWorkContext> repo, Artifact artifact) {
        // The whole package is read to hash it, so gitRefs reads every stored version's content in
        // full. If reading fails, the hash of the path is used instead, so the ref still gets an
        // id.
        try (InputStream content = repo.read(artifact.getPath())) {
            return DigestUtils.sha1Hex(content);
        } catch (IOException e) {
            return DigestUtils.sha1Hex(artifact.getPath());
        }
    }

    /**
     * A candidate replaces the current newest only when strictly greater, so among equal versions
     * the earlier package wins. A package without a version attribute sorts below any version. The
     * result is null for an empty list or when no package has a version.
     */
    private String newest(Repo<BowerWorkContext> repo, List<Artifact> packages) {
        BowerPackageInfo newest = null;
        for (Artifact artifact : packages) {
            BowerPackageInfo candidate = new BowerPackageInfo();
            Object version = repo.getAttribute(artifact.getPath(), BowerMetadataIndexer.VERSION);
            candidate.version = version == null ? null : version.toString();
            if (newest == null || newest.compareTo(candidate) < 0) {
                newest = candidate;
            }
        }
        return newest == null ? null : newest.version;
    }

    private Artifact findVersion(Repo<BowerWorkContext> repo, List<Artifact> packages, String version) {
        // Only the requested version is stripped, not the stored attribute. The first package
        // whose attribute equals the stripped value exactly is returned.
        String wanted = version == null ? null : version.replaceFirst("^[=vV]+", "");
        for (Artifact artifact : packages) {
            Object found = repo.getAttribute(artifact.getPath(), BowerMetadataIndexer.VERSION);
            if (found != null && StringUtils.equals(found.toString(), wanted)) {
                return artifact;
            }
        }
        return null;
    }

    private Response stream(Repo<BowerWorkContext> repo, Artifact artifact) {
        // A null stream from the repository means nothing readable is stored there, so the answer
        // is a 404.
        InputStream content = repo.read(artifact.getPath());
        if (content == null) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        String path = artifact.getPath();
        // The response takes over the open stream. The filename header holds the last path
        // segment, for example jquery-1.0.0.tar.gz for jquery/jquery-1.0.0.tar.gz.
        return Response.ok(content, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("X-Artifactory-Filename", path.substring(path.lastIndexOf('/') + 1)).build();
    }
}
