/*
 * Rewrites Go module ZIPs fetched from a proxied repository into a virtual cache path, stamps
 * cache properties on them, and indexes uploaded Go files. Indexing pairs each mod file with the
 * zip at the same path. The mod file's text is parsed into project name and version properties.
 * These go onto the file being indexed and, when that file is a mod file, onto an existing sibling
 * zip too. Whichever of the pair is indexed second therefore leaves both carrying the properties.
 * The version comes from the file's go.version property, falling back to its name without the
 * extension.
 */
package org.talleto.addon.go;

import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.go.util.GoZipStreamer;
import org.talleto.common.MutableStatusHolder;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.service.PropertiesService;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.model.GoMetadata;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class GoServiceImpl implements GoService {
    private static final Logger log = LoggerFactory.getLogger(GoServiceImpl.class);

    private InternalRepositoryService repoService;
    private CachedThreadPoolTaskExecutor executor;
    private PropertiesService propertiesService;

    @Autowired
    public GoServiceImpl(InternalRepositoryService repoService, PropertiesService propertiesService,
            CachedThreadPoolTaskExecutor executor) {
        this.repoService = repoService;
        this.propertiesService = propertiesService;
        this.executor = executor;
    }

    @Override
    public void modifyGoPkgZipAndSaveInVirtual(ZipFile ballZipFile, RepoPath virtualCacheFilePath,
            RepoPath projectRepoPath, String projectName, String version) {
        // The project path's repository key serves as the origin handed to the ZIP rewriter.
        String originPath = projectRepoPath.getRepoKey();
        LocalRepo cacheRepo = repoService.localOrCachedRepositoryByKey(projectRepoPath.getRepoKey());
        // This is thrown before the try block, so an unknown or non-storing repository reaches the
        // caller as an exception instead of being logged.
        if (cacheRepo == null) {
            throw new IllegalArgumentException("Repo '" + projectRepoPath.getRepoKey()
                    + "' is not a cache repo or does not store artifacts locally.");
        }
        // The rewriter runs on the shared executor and its output stream is saved straight into
        // the virtual cache path. Try-with-resources closes both the stream and the rewriter.
        try (GoZipStreamer ballZipReWriter = new GoZipStreamer(ballZipFile, projectName, version, originPath)) {
            try (InputStream zipBallStream = ballZipReWriter.go(executor)) {
                repoService.saveFileInternal(virtualCacheFilePath, zipBallStream);
            }
        } catch (Exception ex) {
            // Failures from rewriting or saving are logged and not rethrown; the stack trace
            // appears only at debug level.
            log.error("Index re-write failed: {}", ex.getMessage());
            log.debug("Index re-write failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void setGoPropertiesOnVirtualCachePath(StoringRepo virtualCache, String projectRepoPath, String version,
            RepoPath virtualCacheFilePath) {
        // The property values are derived by GoUtils from the project path and version alone.
        Map<String, String> properties = GoUtils.generateArtifactPropertiesMap(projectRepoPath, version);
        MutableVfsFile repomd = virtualCache.getMutableFile(virtualCacheFilePath);
        // If no file exists at the cache path, the method returns without writing anything.
        if (repomd == null) {
            log.error("Expected to find a zip at {}, but doesn't exists. Can't write cache properties",
                    virtualCacheFilePath.getPath());
            return;
        }
        // Write the properties as the system user and restore the caller's authentication afterwards
        Authentication originalAuth = SecurityContextHolder.getContext().getAuthentication();
        InternalContextHelper.get().getSecurityService().authenticateAsSystem();
        Properties pathProps;
        try {
            pathProps = repomd.getProperties();
            // Existing properties are read first and the generated ones added to them before
            // writing back, so the file's other properties are kept.
            pathProps.putAll(properties);
            repomd.setProperties(pathProps);
        } finally {
            // This runs even if reading or writing the properties throws, so the system identity
            // never outlives this call.
            SecurityContextHolder.getContext().setAuthentication(originalAuth);
        }
    }

    @Override
    public void index(MutableVfsFile file, MutableStatusHolder statusHolder) {
        log.trace("Start indexing Go file");
        // Dispatch is on the name's suffix, with the mod type checked first. Any other name is
        // only logged and left unindexed.
        if (file.getName().endsWith(GoFileType.MOD.extension)) {
            handleModFile(statusHolder, file);
            return;
        }

        if (file.getName().endsWith(GoFileType.ZIP.extension)) {
            handleZipFile(statusHolder, file);
            return;
        }
        log.debug("Invalid Go file extension");
    }

    private void handleZipFile(MutableStatusHolder statusHolder, MutableVfsFile file) {
        log.trace("Handling Go zip file");
        // The sibling mod file sits in the same repository, at the zip's path with the zip
        // extension text swapped for the mod one.
        RepoPath modFileRepoPath = changeExtension(file.getRepoKey(), file.getRepoPath().getPath(),
                GoFileType.ZIP, GoFileType.MOD);
        log.trace("Searching for go file at: {}", modFileRepoPath);
        // A zip without its mod file gets no index properties here. They arrive later when the mod
        // file is indexed and handleModFile updates this zip.
        if (repoService.exists(modFileRepoPath)) {
            log.trace("Found go mod file");
            try (ResourceStreamHandle handle = repoService.getResourceStreamHandle(modFileRepoPath);
                    InputStream inputStream = handle.getInputStream()) {
                // IOUtils.toString without a charset decodes using the platform default encoding.
                String modContent = IOUtils.toString(inputStream);
                Properties properties = file.getProperties();
                // The version is taken from the zip's own properties, not from the mod file's.
                String version = getGoFileVersions(statusHolder, file, properties);
                SetMultimap<String, String> goIndexProps = getGoIndexProps(modContent, version);
                properties.putAll(goIndexProps);
                log.trace("setting properties {}", properties);
                file.setProperties(properties);
            } catch (IOException ex) {
                // If reading fails, the error goes to the status holder and the zip's properties
                // stay unchanged, because setProperties is never reached.
                statusHolder.error("Couldn't read mod file content " + modFileRepoPath, ex, log);
            }
        } else {
            log.debug("deployment of go zip file, but no mod file detected - skipping index operation");
        }
    }

    private void handleModFile(MutableStatusHolder statusHolder, MutableVfsFile file) {
        log.trace("Handling Go mod file");
        Properties modFileProps = file.getProperties();
        // The version is resolved before the stream is opened, so a missing-version warning is
        // recorded even when reading then fails.
        String version = getGoFileVersions(statusHolder, file, modFileProps);
        try (InputStream stream = file.getStream()) {
            String modFile = IOUtils.toString(stream);
            SetMultimap<String, String> goIndexProps = getGoIndexProps(modFile, version);

            RepoPath modFileRepoPath = file.getRepoPath();
            RepoPath zipFilePath = changeExtension(modFileRepoPath.getRepoKey(),
                    modFileRepoPath.getPath(), GoFileType.MOD, GoFileType.ZIP);
            // The zip's properties are updated by path through propertiesService, while the mod
            // file's own properties go through the file object.
            if (repoService.exists(zipFilePath)) {
                // apply the props only if the zip exists
                Properties zipFileProps = propertiesService.getProperties(zipFilePath);
                zipFileProps.putAll(goIndexProps);
                propertiesService.setProperties(zipFilePath, zipFileProps);
            }
            modFileProps.putAll(goIndexProps);
            file.setProperties(modFileProps);
        } catch (IOException ex) {
            statusHolder.error("Can't read file " + file.getName(), ex, log);
        }
    }

    private RepoPath changeExtension(String repoKey, String path, GoFileType from, GoFileType to) {
        // StringUtils.replace changes every occurrence of the extension text in the path, not only
        // the final suffix. A plain path ending in the zip extension changes only at its end.
        return RepoPathFactory.create(repoKey, StringUtils.replace(path, from.extension, to.extension));
    }

    private String getGoFileVersions(MutableStatusHolder statusHolder, MutableVfsFile file,
            Properties properties) {
        Set<String> versions = properties.get("go.version");
        // Fallback for a missing version: a file named v1.2.0.zip yields the version v1.2.0.
        if (versions == null || versions.isEmpty()) {
            statusHolder.warn("Go file without versions " + file.getPath(), log);
            versions = Sets.newHashSet(PathUtils.stripExtension(file.getName()));
        }
        // With several go.version values, whichever the set iterates first is used.
        String version = versions.stream().findFirst().orElse("");
        log.trace("file version, {}", version);
        return version;
    }

    private SetMultimap<String, String> getGoIndexProps(String modFile, String version) {
        // GoUtils parses the mod text with the given version into project name and version. These
        // are then turned into the property multimap that is merged onto the files.
        GoMetadata goMetadata = GoUtils.extractInfoFromModFile(modFile, version);
        SetMultimap<String, String> fileMetadataProps = GoUtils.generatePropertiesMap(goMetadata.getProjectName(),
                goMetadata.getVersion());
        log.trace("Go file properties, {}", fileMetadataProps);
        return fileMetadataProps;
    }
}
