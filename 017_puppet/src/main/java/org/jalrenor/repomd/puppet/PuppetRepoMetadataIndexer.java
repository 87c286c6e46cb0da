/*
 * Builds the repository-wide puppet index by merging every module's releases index into one JSON
 * document. index switches the work context into system mode around indexAsSystem. indexAsSystem
 * looks up artifacts with the arguments '.puppet' and 'releases.json' and passes them to write.
 * write parses each one that still exists as a ReleaseIndex, collects them into a RepoIndex and
 * writes the result to the path from PuppetUtils.getRepoMetadataPath.
 */
package org.jalrenor.repomd.puppet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.puppet.model.ReleaseIndex;
import org.jalrenor.repomd.puppet.model.RepoIndex;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PuppetRepoMetadataIndexer implements RepoMetadataIndexer<PuppetWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(PuppetRepoMetadataIndexer.class);

    @Override
    public void index(Repo<PuppetWorkContext> repo, IndexEvent[] indexEvents) {
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo);
        } finally {
            repo.getWorkContext().unsetSystem();
        }

    }

    /**
     * Writes the repo index json file, aggregating the releases index of every module.
     *
     * @param repo the puppet repository to be indexed.
     */
private void indexAsSystem(Repo<PuppetWorkContext> repo) {
    try {
        log.info("Starting to write repo index for '{}'", repo.getId());
        log.debug("Starting to write repo index for '{}'", repo.getId());
        String repoMetadataPath = PuppetUtils.getRepoMetadataPath();
        Iterable<Artifact> mds = repo.findArtifacts(".puppet", "releases.json");
        write(repo, repoMetadataPath, mds);
    } catch (IOException e) {
        e.printStackTrace();
        log.error("Failed to write repo index for '{}': {}", repo.getId(), e.getMessage());
        log.debug("Failed to write repo index for '{}'.", repo.getId(), e);
        throw new RuntimeException(e);
    }
}

private void write(Repo<PuppetWorkContext> repo, String repoMetadataPath, Iterable<Artifact> metadata) throws IOException {
    log.info("Preparing to write puppet repo metadata for repository '{}'", repo.getId());
    JsonFactory jsonFactory = new JsonFactory();
    ObjectMapper mapper = new ObjectMapper(jsonFactory);
    ArrayList<ReleaseIndex> allReleases = new ArrayList<>();
    RepoIndex repoIndex = new RepoIndex();
    for (Artifact artifact : metadata) {
    	// Artifacts whose path no longer exists in the repository are skipped without logging.
    	if (repo.exists(artifact.getPath())) {
    	    try (InputStream stream = repo.read(artifact.getPath())) {
        		ReleaseIndex releaseIndex = mapper.readValue(stream, ReleaseIndex.class);
        		allReleases.add(releaseIndex);
    	    }catch (IOException e) {
    	    	e.printStackTrace();
                log.error("Failed to read artifact '{}' from repo '{}': {}", artifact.getPath(), repo.getId(), e.getMessage());
                log.debug("Failed to read artifact '{}' from repo '{}'.", artifact.getPath(), repo.getId(), e);
    	    }
    	}
    }
	// The list may be empty, in which case the index is still written, holding no releases, rather
	// than deleted.
	repoIndex.setReleases(allReleases);
    byte[] bytes = mapper.writeValueAsBytes(repoIndex);
    repo.write(repoMetadataPath, new ByteArrayInputStream(bytes));
    log.info("Finished writing puppet repo metadata for repository '{}'", repo.getId());
}
}
