/*
 * Serves PyPI indexes for a repository from local data. getRepoIndex parses the stored
 * .pypi/simple.html, substitutes an empty index when the file is missing, and returns null when
 * the index may not be read. getDistribution and getRelease instead search artifacts by their
 * pypi.normalized.name and pypi.version attributes. They then build an index whose file links use
 * a relative prefix.
 */
package org.jalrenor.repomd.pypi.indexer.local;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiAuthorizationException;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.indexer.PypiIndexReader;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.jalrenor.repomd.pypi.rest.PypiIndexBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiLocalIndexProvider extends PypiIndexProvider {
    private static final Logger log = LoggerFactory.getLogger(PypiLocalIndexProvider.class);

    @Nullable
    @Override
    public PypiSimpleIndex getRepoIndex(Repo repo) throws IOException {
        // Only an authorization failure maps to null; an IOException from reading or parsing
        // propagates to the caller.
        try {
            try (InputStream inputStream = getRepoIndexStream(repo)) {
                return PypiIndexReader.read(inputStream);
            }
        } catch (PypiAuthorizationException e) {
            return null;
        }
    }

    public InputStream getRepoIndexStream(Repo repo) throws PypiAuthorizationException {
        String path = ".pypi/simple.html";
        // Read permission is checked before existence, so an unreadable path is reported as an
        // authorization failure even if the file does not exist.
        if (!repo.canRead(path)) {
            String messgae = String.format("Could not read simple PyPi index from repo '%s'", repo.getId());
            log.warn(messgae);
            throw new PypiAuthorizationException(messgae);
        }
        InputStream result;
        if (!repo.exists(path)) {
            log.warn(String.format("Could not find a simple PyPi index from repo '%s' - returning an empty index",
                    repo.getId()));
            // The empty index is rendered to HTML and wrapped as a stream, so callers parse it
            // just like a stored file.
            result = new StringInputStream(new PypiSimpleIndex(Sets.newTreeSet()).toString());
        } else {
            result = repo.read(path);
        }
        return result;
    }

    @Nullable
    @Override
    public PypiSimpleIndex getDistribution(Repo repo, String name) {
        Map<String, String> searchProperties = Maps.newHashMap();
        // Normalizing the requested name lets lookups match the pypi.normalized.name attribute
        // written at indexing time.
        searchProperties.put("pypi.normalized.name", PypiNaming.normalizeName(name));
        return getPackagesIndex(repo, searchProperties, "../..");
    }

    @Nullable
    @Override
    public PypiSimpleIndex getRelease(Repo repo, String name, String version) {
        Map<String, String> searchProperties = Maps.newHashMap();
        searchProperties.put("pypi.normalized.name", PypiNaming.normalizeName(name));
        searchProperties.put("pypi.version", version);
        // Release pages link files through a different relative prefix than distribution pages.
        return getPackagesIndex(repo, searchProperties, "../../packages");
    }

    private static PypiSimpleIndex getPackagesIndex(Repo repo, Map<String, String> properties, String prefix) {
        log.debug("Searching {} for artifacts with properties: {}", repo.getId(), properties);
        Iterable<Artifact> artifacts = repo.findArtifacts(properties);
        Iterable<PypiArtifact> pypiArtifacts = Iterables.transform(artifacts, new ToPypiArtifactFunction());

        // Returns null rather than an empty index when the search finds nothing.
        if (pypiArtifacts != null && pypiArtifacts.iterator().hasNext()) {
            log.debug("Found artifacts in {}, building index with prefix {}", repo.getId(), prefix);
            return new PypiIndexBuilder(prefix).build(pypiArtifacts);
        }

        log.debug("No artifacts found {}, returning null", repo.getId());
        return null;
    }
}
