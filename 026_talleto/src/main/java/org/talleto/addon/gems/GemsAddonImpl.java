/*
 * Connects gem repository lifecycle events and UI requests to the gem index handlers and the gem
 * metadata extractor. `reindexAsync` picks the local, remote or virtual index handler by
 * repository type. `afterRepoInit` may seed a new local repository with a bundled
 * `rubygems-update` gem. It does this through a retry loop run on a direct executor, and waits for
 * it before returning. `getGemsInfo` reads a stored gem, extracts its metadata in a temporary
 * directory and copies it into an `ArtifactGemsInfo`. `versionsReindex` only clears the caches
 * kept by `GemsService`.
 */
package org.talleto.addon.gems;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.talleto.addon.Addon;
import org.talleto.addon.gems.helpers.GemsRepositoryTypeHelper;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.index.GemsLocalIndexHandler;
import org.talleto.addon.gems.index.GemsRemoteIndexHandler;
import org.talleto.addon.gems.index.GemsVirtualIndexHandler;
import org.talleto.addon.gems.model.ArtifactoryGemArtifact;
import org.talleto.addon.gems.util.GemsTempDir;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.ConstantValues;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.metadata.extractor.GemFileInfoExtractor;
import org.jalrenor.metadata.extractor.model.GemInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GemsAddonImpl implements GemsAddon, Addon {
    private static final Logger log = LoggerFactory.getLogger(GemsAddonImpl.class);

    /**
     * Retry settings come from the builder's defaults; every seeding attempt in
     * `handleUpdateGemWithRetry` shares them.
     */
    private ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder().build();
    /**
     * A direct executor service runs each task on the thread that submits it, so seeding runs on
     * the caller's thread rather than on a pool.
     */
    private ExecutorService threadPool = MoreExecutors.newDirectExecutorService();

    @Autowired
    private GemsRepositoryTypeHelper typeHelper;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private GemsLocalIndexHandler localIndexHandler;

    @Autowired
    private GemsVirtualIndexHandler virtualIndexHandler;

    @Autowired
    private GemsRemoteIndexHandler remoteIndexHandler;

    @Autowired
    private GemsService gemsService;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void reindexAsync(String repoKey) {
        // Repository types other than local, remote and virtual match no case and are left
        // untouched.
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                localIndexHandler.recalculateIndex(repoKey);
                break;
            case REMOTE:
                remoteIndexHandler.recalculateIndex(repoKey);
                break;
            case VIRTUAL:
                virtualIndexHandler.recalculateIndex(repoKey);
                break;
            // Nothing to do for the other repo types
        }
    }

    @Override
    public void afterRepoInit(String repoKey) {
        if (typeHelper.isLocal(repoKey)) {
            // A configuration flag chooses between seeding the repository with the bundled gem and
            // only logging a warning.
            if (ConstantValues.gemsAfterRepoInitHack.getBoolean()) {
                handleUpdateGemWithRetry(repoKey);
            } else {
                //Default behaviour
                log.warn("Local repository may not work properly with the 'gem' tool. You might want to consider deploying the latest 'rubygems-update' to this repository");
            }

        }
    }

    private void handleUpdateGemWithRetry(String repoKey) {
        try {
            ExecutionUtils.retry(() -> {
                try {
                    // Seeding is skipped when `specs.4.8.gz` already exists in the repository, so
                    // re-initialising an indexed repository does not deploy the gem again.
                    if (!RepoHelper.resourceExists(repoKey, "specs.4.8.gz", repositoryService)) {
                        handleUpdateGem(repoKey);
                    }
                    return null;
                } catch (Exception e) {
                    // Any failure is wrapped in `RetryException`, which is the signal
                    // `ExecutionUtils.retry` uses to try again under `retryOptions`.
                    throw new RetryException("Could not initialize local Gems supported repository " + repoKey, e);
                }
            }, retryOptions, threadPool).get();
        } catch (InterruptedException e) {
            log.error("Could not initialize local Gems repository {} with {} - not found", repoKey, "rubygems-update-3.0.6.gem");
            // Restores the interrupt flag that `get()` cleared, so callers further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Reached when the retry future completes with a failure; the error is logged and not
            // rethrown.
            log.error("Could not initialize local Gems repository {} with {} - not found", repoKey, "rubygems-update-3.0.6.gem");
        }
    }

    private void handleUpdateGem(String repoKey) throws IOException, RepoRejectException {
        ClassLoader classLoader = GemsAddonImpl.class.getClassLoader();
        // Returns null when the gem is not packaged on the classpath; that case is logged below
        // and does not throw, so it triggers no retry.
        InputStream rubygemsUpdateGem = classLoader.getResourceAsStream("staticgems/rubygems-update-3.0.6.gem");
        if (rubygemsUpdateGem != null) {
            RepoHelper.saveResourceStream(repoKey, "gems/rubygems-update-3.0.6.gem", rubygemsUpdateGem, repositoryService);
            // Recalculates the index after the gem is saved, so the new gem appears in the
            // repository's index files.
            localIndexHandler.recalculateIndex(repoKey);
            log.info("Successfully initialized local Gems repository {}", repoKey);
        } else {
            log.error("Could not initialize local Gems repository {} with {} - not found", repoKey, "rubygems-update-3.0.6.gem");
        }
    }

    /**
     * Any extraction failure is caught and turned into an empty `GemInfo`, so the caller always
     * gets an `ArtifactGemsInfo`, with empty fields when reading failed.
     */
    public ArtifactGemsInfo getGemsInfo(String repoKey, String path) {
        InputStream inputStream = RepoHelper.getResourceStream(repoKey, path, repositoryService);
        GemInfo gemInfo;
        // Try-with-resources closes the temporary directory on success and on failure, after the
        // extractor has used it.
        try (GemsTempDir tempDir = new GemsTempDir("gemInfoPanel")) {
            ArtifactoryGemArtifact gemArtifact = new ArtifactoryGemArtifact(inputStream);
            gemInfo = new GemFileInfoExtractor(tempDir).extract(gemArtifact);
        } catch (Exception e) {
            log.error("Could not extract RubyGem info", e);
            gemInfo = new GemInfo();
        }
        return populateArtifactGemsInfo(gemInfo);
    }

    /**
     * Copies `GemInfo` field by field into the DTO and rebuilds the dependency lists as
     * `GemsDependInfo` entries of name and requirements.
     */
    private ArtifactGemsInfo populateArtifactGemsInfo(GemInfo gemInfo) {
        ArtifactGemsInfo artifactGemsInfo = new ArtifactGemsInfo();
        artifactGemsInfo.setAuthors(gemInfo.getAuthors());
        List<GemsDependInfo> devDependsInfos = new ArrayList<>();
        List<GemsDependInfo> runDependsInfos = new ArrayList<>();
        // Development and runtime dependencies go into separate lists, in their original order,
        // and are combined into one `GemsDependsInfo`.
        gemInfo.getDependencies().getDevelopment().forEach(dev -> devDependsInfos.add(new GemsDependInfo(dev.getName(), dev.getRequirements())));
        gemInfo.getDependencies().getRuntime().forEach(runTime -> runDependsInfos.add(new GemsDependInfo(runTime.getName(), runTime.getRequirements())));
        GemsDependsInfo gemsDependsInfo = new GemsDependsInfo(devDependsInfos, runDependsInfos);
        artifactGemsInfo.setDependencies(gemsDependsInfo);
        artifactGemsInfo.setHomepage(gemInfo.getHomepage());
        artifactGemsInfo.setInfo(gemInfo.getInfo());
        artifactGemsInfo.setLicense(gemInfo.getLicense());
        artifactGemsInfo.setPlatform(gemInfo.getPlatform());
        artifactGemsInfo.setName(gemInfo.getName());
        artifactGemsInfo.setSummary(gemInfo.getSummary());
        artifactGemsInfo.setVersion(gemInfo.getVersion());
        return artifactGemsInfo;
    }

    /**
     * Clears the service's caches for the repository; no index handler is invoked here.
     */
    public void versionsReindex(String repoKey) {
        gemsService.clearCaches(repoKey);
    }
}
