/*
 * Loads a Conan revisions index JSON file from a repository into a ConanRevisionsList, or yields
 * null when that cannot be done.
 */
package org.jalrenor.repomd.conan.v2.index;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanIndexReader {
    private static final Logger log = LoggerFactory.getLogger(ConanIndexReader.class);
    private final Repo<ConanWorkContext> repo;

    public ConanIndexReader(Repo<ConanWorkContext> repo) {
        this.repo = repo;
    }

    @Nullable
    public ConanRevisionsList readFromIndexJson(String indexJsonPath) {
        // A missing file is not an error and returns null without logging.
        if (repo.exists(indexJsonPath)) {
            try (InputStream is = repo.read(indexJsonPath)) {
                return JsonUtils.getInstance().readValue(is, ConanRevisionsList.class);
            } catch (Exception e) {
                log.error("Metadata index read failed on Conan repository {} at {}: {}", repo.getId(), indexJsonPath, e.getMessage());
                log.debug("Metadata index read failed on Conan repository " + repo.getId() + ":", e);
            }
        }
        return null;
    }
}
