package org.talleto.addon.bower.helpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.talleto.addon.npm.repo.remote.external.NpmDependencyFetcherFactory;
import org.talleto.addon.npm.repo.remote.external.NpmNopFetcher;
import org.talleto.addon.npm.repo.remote.external.NpmRemoteFetcher;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.MutableFileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.resource.FileResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.util.StreamUtils;
import org.talleto.util.ZipUtils;
import org.codehaus.jackson.JsonGenerator;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to handle external dependencies when replacing bower packages archive metadata before serving them
 * to clients.
 * Note: This class instances should be created with 'new' to ensure the temp dir is automatically created upon
 * instantiation
 */
public class BowerExternalDependenciesHandler {

    private static final Logger log = LoggerFactory.getLogger(BowerExternalDependenciesHandler.class);

    private final InternalRepositoryService repoService;
    private final PropertiesService propertiesService;
    private final RepoResource resource;
    private final VirtualRepo repo;

    /**
     * Temp directory to work in - bower package content all get extracted there
     */
    private final File tempBowerDirectory;

    /**
     * Each instance creates a fresh temp directory under the Artifactory temp work dir. It is
     * deleted when replaceExternalDependenciesAndReturn finishes, whether it succeeds or throws.
     */
    public BowerExternalDependenciesHandler(
            RepoResource resource, VirtualRepo repo,
            InternalRepositoryService repoService,
            PropertiesService propertiesService) throws IOException {
        this.repoService = repoService;
        this.resource = resource;
        this.repo = repo;
        this.propertiesService = propertiesService;

        log.trace("Creating temp workdir for dependency rewrite of bower package {} on virtual repo {}",
                resource.getRepoPath(), repo.getKey());
        File tempWorkDir = ContextHelper.get().getArtifactoryHome().getTempWorkDir();
        tempBowerDirectory = java.nio.file.Files.createTempDirectory(tempWorkDir.toPath(), "bower").toFile();
    }

    /**
     * Start rewrite external dependencies logic. Will download + decompress the bower package and update it's metadata
     * with actual links where relevant. A new fileResource will be saved in the virtual repo (and is returned upon
     * success).
     */
    public RepoResource replaceExternalDependenciesAndReturn() throws IOException, BinaryRejectedException,
            RepoRejectException,
            ArchiveException {
        RepoResource savedResource;
        try {
            // extract bower package in place
            List<File> archiveContents = extractBowerPackage();
            // update bower.json if needed (wrap external links)
            alterBowerJson(archiveContents);
            // recompress the bower package and save it back into the virtual repo
            savedResource = deployBowerPackageToVirtual(archiveContents);
        } catch (Throwable t) {
            FileUtils.deleteQuietly(tempBowerDirectory);
            throw t;
        }
        // work is done, temp directory no longer needed
        FileUtils.forceDelete(tempBowerDirectory);

        // create a new file info for virtual repo caching
        RepoPath localStoragePath = InternalRepoPathFactory.create(repo.getKey(), resource.getRepoPath().getPath());
        // Describes the copy just saved under the virtual repo key at the original path,
        // timestamped now.
        MutableFileInfo fileInfo = InfoFactoryHolder.get().createFileInfo(localStoragePath);
        long now = System.currentTimeMillis();
        fileInfo.setCreated(now);
        fileInfo.setLastModified(now);
        fileInfo.createTrustedChecksums();
        fileInfo.setSize(savedResource.getSize());
        return new FileResource(fileInfo);
    }

    /**
     * Extract bower package content to disk
     */
    private List<File> extractBowerPackage() throws IOException, ArchiveException {
        log.debug("Extracting archive contents of bower package {} for dependency rewrite on repo {}",
                resource.getRepoPath(), repo.getKey());

        ResourceStreamHandle handle = repoService.getResourceStreamHandle(resource.getRepoPath());
        List<File> archiveContents = new ArrayList<>();

        // The input must be gzip-compressed. The archive format inside is detected by
        // ArchiveStreamFactory, which needs a mark-supporting stream to peek at the header, hence
        // the BufferedInputStream.
        try (ArchiveInputStream stream = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(new GZIPInputStream(handle.getInputStream())))) {
            ArchiveEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // no need to copy dirs to disk, files will be decompressed to full path
                    continue;
                }
                // Tar pax global headers carry no package content. Without this skip they would be
                // written to disk and repacked as a regular file.
                if (entry.getName().contains("pax_global_header")) {
                    // irrelevant for bower contents
                    continue;
                }
                File outputFile = copyEntryToFile(stream, entry);
                archiveContents.add(outputFile);
            }
        } finally {
            handle.close();
        }
        if (log.isTraceEnabled()) {
            log.trace("Archive contents for bower package at {} are: {}", resource.getRepoPath(),
                    Arrays.toString(archiveContents.toArray()));
        }
        return archiveContents;
    }

    private File copyEntryToFile(ArchiveInputStream stream, ArchiveEntry entry) throws IOException {
        File outputFile = new File(tempBowerDirectory, ZipUtils.validateEntryName(entry.getName()));
        // Directory entries are skipped during extraction, so parent directories have to be
        // created here for every file.
        Files.createDirectories(outputFile.toPath().getParent());
        try (OutputStream os = new FileOutputStream(outputFile)) {
            IOUtils.copy(stream, os);
        }
        return outputFile;
    }

    /**
     * Fix bower dependency links when relevant.
     * Updates the bower.json file content on disk.
     */
    private void alterBowerJson(List<File> archiveContents) throws IOException {
        // Only the first file named bower.json, at any depth and in archive order, is used. A
        // package without one is rejected with IllegalArgumentException.
        Optional<File> bowerJsonFile = archiveContents.stream()
                .filter(file -> file.getName().equals("bower.json"))
                .findFirst();
        File bowerFile = bowerJsonFile.orElse(null);
        if (bowerFile == null) {
            throw new IllegalArgumentException("Unable to find extracted bower.json file for '"
                    + resource.getRepoPath());
        }

        VirtualRepoDescriptor descriptor = repo.getDescriptor();
        BowerMetadata metadata = JacksonReader.streamAsClass(new FileInputStream(bowerFile), BowerMetadata.class);
        // bower.json is rewritten below even when there are no dependencies or none changed.
        if (metadata.dependencies != null) {
            metadata.dependencies.entrySet().forEach(entry -> {
                NpmRemoteFetcher fetcher = NpmDependencyFetcherFactory.create(descriptor, entry.getValue(), entry.getKey());
                // Dependencies that fail to fetch keep their original value. A value with exactly
                // one '/' (account/repo shorthand) is tagged as a cache property. Any other value
                // becomes EXTERNAL_RESOLVER plus the fetcher path with its first 10 characters
                // ("_external" and one separator) dropped, e.g. _external/foo/bar gives foo/bar.
                if (fetcher.fetch()) {
                    // link pointing to cache make it self reference to that cache
                    if (entry.getValue().split("/").length != 2) {
                        // if it's not shorthand, then let's just satisfy with a simple uri to the external fetcher path
                        entry.setValue(BowerResolverUtil.EXTERNAL_RESOLVER + fetcher.getRepoPath().getPath().substring("_external".length() + 1));
                    } else {
                        // add property on the external-dependencies-cache folder so it can be read by external-dependencies-packageInfo service
                        tagPackageAsShorthandResolver(entry, fetcher);
                    }
                }
            });
        }
        // rewrite json
        try (FileWriter writer = new FileWriter(bowerFile); JsonGenerator generator = JacksonFactory.createJsonGenerator(writer)) {
            generator.writeObject(metadata);
            generator.flush();
            writer.flush();
        }
    }

    /**
     * sets a property on the external-dependencies-cache folder which will later be used externally to provide a meaningful
     * packageInfo for this dependency.
     */
    private void tagPackageAsShorthandResolver(Map.Entry<String, String> entry, NpmRemoteFetcher fetcher) {
        // Properties go on the parent folder of the fetched path, in the repo whose key adds
        // "-cache". A path without a parent leaves the entry unchanged.
        RepoPath externalDependenciesDir = fetcher.getRepoPath().getParent();
        if (externalDependenciesDir == null) {
            // ouch, unexpected
            return;
        }
        // get a pointer to the cache folder, settings "bower.pkg.<name-of-pkg>=url-to-remote-package"
        RepoPath cachePath = RepoPathFactory.create(externalDependenciesDir.getRepoKey() + "-cache", externalDependenciesDir.getPath());
        // Existing properties are read and extended so the bower.pkg.* keys of other packages in
        // the same folder are kept. This must happen before the entry is rewritten below, because
        // the property stores the original shorthand value that packageInfoFromProperties reads
        // back.
        Properties existingProperties = propertiesService.getProperties(cachePath);
        existingProperties.put("bower.pkg." + entry.getKey(), entry.getValue());
        propertiesService.setProperties(cachePath, existingProperties, true);

        // set the url to point to our internal cache, from where it will be resolved
        entry.setValue(BowerResolverUtil.SHORTHAND_RESOLVER + fetcher.getRepoPath().getPath().substring("_external".length() + 1));
    }

    /**
     * Repackages the bower package content after metadata update and saves it back in the virtual repository (replaces
     * the original downloaded file)
     */
    private RepoResource deployBowerPackageToVirtual(final List<File> archiveContents) throws IOException, RepoRejectException {
        // The archive is built lazily: write runs only when saveResource reads the stream. The
        // extracted temp files must therefore still exist during the save, which is why the temp
        // directory is deleted only afterwards.
        OutputToInputStream stream = new OutputToInputStream() {
            @Override
            protected void write(OutputStream sink) throws IOException {
                // The package is always repacked as tar.gz, whatever archive format was found
                // inside the gzip on extraction.
                ArchiveOutputStream os = ArchiveUtils.createArchiveOutputStream(sink, ArchiveType.TARGZ);
                try {
                    for (File archiveContent : archiveContents) {
                        addArchiveEntry(os, archiveContent);
                    }
                    // finish writes the archive trailer. Closing the sink then ends the stream the
                    // reader is consuming.
                    os.finish();
                } finally {
                    StreamUtils.close(os);
                    StreamUtils.close(sink);
                }
            }

            private void addArchiveEntry(ArchiveOutputStream archiveOutputStream, File file) throws IOException {
                // Entry names are file paths with the temp directory prefix removed, so they start
                // with a separator, e.g. /package/bower.json.
                ArchiveEntry archiveEntry = ArchiveUtils.createArchiveEntry(getFileRelativePath(file), ArchiveType.TARGZ, file.length());
                try (FileInputStream fileStream = new FileInputStream(file)) {
                    archiveOutputStream.putArchiveEntry(archiveEntry);
                    IOUtils.copy(fileStream, archiveOutputStream);
                    archiveOutputStream.closeArchiveEntry();
                }
            }

        };

        SaveResourceContext saveResourceContext = new SaveResourceContext.Builder(resource, stream).build();
        return repoService.saveResource(repo, saveResourceContext);
    }

    /**
     * Only the value is passed to the factory; the dependency name is given as null. Any fetcher
     * other than NpmNopFetcher counts as external.
     */
    public static boolean isExternalDependency(VirtualRepoDescriptor descriptor, Map.Entry<String, String> entry) {
        // check if pkg may be external
        return !(NpmDependencyFetcherFactory.create(descriptor, entry.getValue(), null) instanceof NpmNopFetcher);
    }

    private String getFileRelativePath(File file) {
        // the temp dir path is literal text, not a regex
        return file.getPath().replaceFirst(Pattern.quote(tempBowerDirectory.getPath()), "");
    }
}
