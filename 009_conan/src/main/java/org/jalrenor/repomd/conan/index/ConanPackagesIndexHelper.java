/*
 * Loads and stores a repository's Conan packages index as JSON at one fixed path. Both methods
 * resolve the Conan repo from the work context through the injected RepoService. readPackagesIndex
 * deserializes the file, and writePackagesIndex serializes an index and replaces the file. A
 * caller that changes the index reads it, edits the returned object and writes it back.
 */
package org.jalrenor.repomd.conan.index;

import java.io.IOException;
import java.io.InputStream;

import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanRepoWorkContext;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.search.ConanIndex;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

/**
 * Reads and writes the packages index of a Conan repository, .conan/packages.ref.json.
 */
public class ConanPackagesIndexHelper {
    /**
     * Relative to the repository root; reads and writes use the same path.
     */
    public static final String PACKAGES_INDEX_PATH = ".conan/packages.ref.json";

    private final RepoService repoService;

    public ConanPackagesIndexHelper(RepoService repoService) {
        this.repoService = repoService;
    }

    /**
     * The index of the context's repository; empty when there is none.
     */
    public ConanIndex readPackagesIndex(RepoWorkContext context) throws IOException {
        Repo<ConanWorkContext> repo = ConanRepoWorkContext.repo(context, repoService);
        // A missing file yields a new empty index instead of an error, so the first write creates
        // the file.
        if (!repo.exists(PACKAGES_INDEX_PATH)) {
            return new ConanIndex();
        }
        try (InputStream in = repo.read(PACKAGES_INDEX_PATH)) {
            // The stream is handed straight to the shared JSON mapper; try-with-resources closes
            // it.
            return JsonUtils.getInstance().readValue(in, ConanIndex.class);
        }
    }

    /**
     * Writes the index as the system.
     */
    public void writePackagesIndex(RepoWorkContext context, ConanIndex index) throws IOException {
        // The JSON is built before the repo is resolved or written, so a serialization failure
        // leaves the stored file untouched.
        String json = JsonUtils.getInstance().valueToString(index, true);
        Repo<ConanWorkContext> repo = ConanRepoWorkContext.repo(context, repoService);
        // The lambda captures the repo and the finished JSON, and the write happens inside
        // context.doAsSystem.
        context.doAsSystem(() -> repo.write(PACKAGES_INDEX_PATH, new StringInputStream(json)));
    }
}
