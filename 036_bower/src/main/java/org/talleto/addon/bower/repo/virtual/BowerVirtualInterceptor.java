package org.talleto.addon.bower.repo.virtual;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.talleto.addon.bower.BowerService;
import org.talleto.addon.npm.repo.remote.external.NpmDependencyFetcherFactory;
import org.talleto.addon.npm.repo.remote.external.NpmNopFetcher;
import org.talleto.addon.npm.repo.remote.external.NpmRemoteFetcher;
import org.talleto.api.archive.ArchiveType;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.MutableFileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptorBase;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.FileResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.util.ArchiveUtils;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BowerVirtualInterceptor extends VirtualRepoInterceptorBase {
    private static final Logger log = LoggerFactory.getLogger(BowerVirtualInterceptor.class);

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private BowerService bowerService;

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        // Only bower-typed virtual repositories and paths that BowerUtils recognises as bower
        // files are processed; everything else passes through.
        if (!shouldTakeAction(virtualRepo, resource)) {
            return resource;
        }
        // Doing some checks if bower package has external dependencies
        RepoPath cacheRepoPath = resource.getRepoPath();
        // The metadata may be null; hasExternalDependencies treats that as having no external
        // dependencies.
        BowerMetadata metadata = bowerService.getBowerMetadata(cacheRepoPath);
        if (!hasExternalDependencies((VirtualRepoDescriptor) virtualRepo.getDescriptor(), metadata)) {
            // No external dependencies - do nothing
            return resource;
        }
        return replaceExternalDependenciesAndReturn(virtualRepo, resource);
    }

    /**
     * Extracts the package, rewrites external dependencies in bower.json, repacks it as tar.gz and
     * saves it into the virtual repository. On any failure the error is logged and the original
     * resource is returned unchanged.
     */
    private RepoResource replaceExternalDependenciesAndReturn(VirtualRepo virtualRepo,RepoResource resource) {
        File tempBowerDirectory = null;
        RepoResource savedResource;
        try {
            File tempWorkDir = ContextHelper.get().getArtifactoryHome().getTempWorkDir();
            // A fresh, uniquely named folder per call keeps concurrent requests from sharing
            // extracted files.
            tempBowerDirectory = Files.createTempDirectory(tempWorkDir.toPath(), "bower").toFile();
            List<File> archiveContents = extractBowerPackage(resource, tempBowerDirectory);
            alterBowerJson(archiveContents, resource, (VirtualRepoDescriptor) virtualRepo.getDescriptor());
            savedResource = deployBowerPackageToVirtual(virtualRepo, resource, archiveContents);

            // Delete temporary folder
            FileUtils.forceDelete(tempBowerDirectory);
        } catch (Exception e) {
            log.error("Could not replace external dependencies for '{}': {}", resource.getRepoPath(), e.getMessage());
            log.debug("Could not replace external dependencies for '" + e.getMessage() + "'", e);
            return resource;
        } finally {
            FileUtils.deleteQuietly(tempBowerDirectory);
        }

        // Extracted and parsed all successfully - create a new FileInfo so the virtual repository when it returns the resource will backup it.
        RepoPath localStoragePath = InternalRepoPathFactory.create(virtualRepo.getKey(), resource.getRepoPath().getPath());
        MutableFileInfo fileInfo = InfoFactoryHolder.get().createFileInfo(localStoragePath);
        long now = System.currentTimeMillis();
        fileInfo.setCreated(now);
        fileInfo.setLastModified(now);
        fileInfo.createTrustedChecksums();
        fileInfo.setSize(savedResource.getSize());
        return new FileResource(fileInfo);
    }

    /**
     * @param resource The bower package to extract
     * @return List of package's extracted files
     */
    private List<File> extractBowerPackage(RepoResource resource, File tempBowerDirectory) throws IOException, ArchiveException {

        // Get the input stream of the remote bower archive
        ResourceStreamHandle handle = repoService.getResourceStreamHandle(resource.getRepoPath());

        // Extract the archive file to a temporary folder
        ArchiveInputStream archiveInputStream = null;
        List<File> archiveContents = new ArrayList<>();
        try {
            // Automatically identifies archive formats (differentiating by magic bytes)
            final ArchiveStreamFactory archiveStreamFactory = new ArchiveStreamFactory();
            // We know that the this is tar.gz.
            final BufferedInputStream bufferedArchiveInputStream = new BufferedInputStream(new GZIPInputStream(handle.getInputStream()));
            // ArchiveStreamFactory detects the format from magic bytes and needs a stream that
            // supports mark/reset, which the BufferedInputStream provides. Detection runs on the
            // decompressed bytes, so the inner archive is expected to be tar.
            archiveInputStream = archiveStreamFactory.createArchiveInputStream(bufferedArchiveInputStream);
            ArchiveEntry entry;
            while ((entry = archiveInputStream.getNextEntry()) != null) {
                // We're interested only in files (folders will be created for file paths)
                if (!entry.isDirectory()) {
                    File outputFile = copyEntryToFile(tempBowerDirectory, archiveInputStream, entry);
                    // Saving the file in out list
                    archiveContents.add(outputFile);
                }
            }
        } finally {
            if (archiveInputStream != null) {
                archiveInputStream.close();
            }
            handle.close();
        }
        return archiveContents;
    }

    private File copyEntryToFile(File tempBowerDirectory, ArchiveInputStream archiveInputStream, ArchiveEntry entry) throws IOException {
        // We're interested only at files, so if needed create folders for it
        File outputFile = new File(tempBowerDirectory, entry.getName());
        // Reject entries that would be written outside the temporary folder
        if (!outputFile.getCanonicalPath().startsWith(tempBowerDirectory.getCanonicalPath() + File.separator)) {
            // The target's canonical path must start with the temp folder's path plus a separator.
            // The separator stops a sibling such as "bower123x" from matching "bower123", and an
            // entry like "../x" is rejected here.
            throw new IOException("Archive entry '" + entry.getName() + "' is outside the target folder");
        }
        // Directory entries are skipped, so parent folders are created here for every file.
        Files.createDirectories(outputFile.toPath().getParent());
        // Copy the content of the entry to the new file
        try (OutputStream os = new FileOutputStream(outputFile)) {
            // The archive stream returns end of input at the end of the current entry, so this copies
            // only this entry's bytes.
            IOUtils.copy(archiveInputStream, os);
        }
        return outputFile;
    }

    /**
     * Uses the first extracted file named bower.json at any depth, not necessarily the one at the
     * package root. A missing bower.json aborts the replacement.
     */
    private void alterBowerJson(List<File> archiveContents, RepoResource resource, VirtualRepoDescriptor descriptor) throws IOException {
        // Getting bower.json
        File bowerFile = archiveContents.stream().filter(file -> file.getName().equals("bower.json")).findFirst().orElse(null);
        if (bowerFile == null){
            // No bower.json
            throw new RuntimeException("Unable to find extracted bower.json file for '" + resource.getRepoPath());
        }

        // Parsing and changing bower.json by hand with Jackson
        BowerMetadata metadata = JacksonReader.streamAsClass(new FileInputStream(bowerFile), BowerMetadata.class);
        if (metadata.dependencies != null){
            metadata.dependencies.entrySet().forEach(entry -> {
                // A dependency is rewritten only if its fetch succeeds; otherwise its original
                // value stays in bower.json.
                if (isExternalDependency(descriptor, entry)) {
                    // Will return a fetcher which tries to find the repository of the dependency and will try to pull the dependency into it
                    NpmRemoteFetcher fetcher = NpmDependencyFetcherFactory.create(descriptor, entry.getValue(), entry.getKey());
                    // Fetch the dependency
                    if (fetcher.fetch()){
                        // Update bower.json with the new external dependency
                        entry.setValue("$$$art-external$$$-" + fetcher.getRepoPath().getPath());
                    }
                }
            });
        }

        // Update bower.json
        try (FileWriter writer = new FileWriter(bowerFile)) {
            JacksonFactory.createJsonGenerator(writer).writeObject(metadata);
        }
    }

    private static String archiveEntryName(Path tempWorkDir, File file) {
        // The package folder is the ancestor created directly under the temporary work folder
        Path packageDir = file.toPath();
        while (packageDir.getParent() != null && !packageDir.getParent().equals(tempWorkDir)) {
            packageDir = packageDir.getParent();
        }
        return packageDir.relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private RepoResource deployBowerPackageToVirtual(VirtualRepo virtualRepo, RepoResource resource, List<File> archiveContents) throws IOException, RepoRejectException {
        // Create output to input stream
        Path tempWorkDir = ContextHelper.get().getArtifactoryHome().getTempWorkDir().toPath();
        OutputToInputStream stream = new OutputToInputStream() {
            @Override
            protected void write(OutputStream sink) throws IOException {
                // Archiving again to an inputstream
                ArchiveOutputStream archiveOutputStream = ArchiveUtils.createArchiveOutputStream(sink, ArchiveType.TARGZ);
                try {
                    for (File file : archiveContents) {
                        addArchiveEntry(archiveOutputStream, file);
                    }
                    // Complete the output
                    archiveOutputStream.finish();

                } finally {
                    // Close the stuff
                    IOUtils.closeQuietly(archiveOutputStream);
                    // Closing the sink lets the reading side of OutputToInputStream reach end of
                    // input; closeQuietly swallows a failure from closing twice.
                    IOUtils.closeQuietly(sink);
                }
            }

            private void addArchiveEntry(ArchiveOutputStream archiveOutputStream, File file) throws IOException {
                // The path below the package's temporary folder is used, so every file keeps
                // its folder from the original package.
                String entryName = archiveEntryName(tempWorkDir, file);
                // A tar header records the entry size before its content, so the length is taken
                // from the file on disk.
                ArchiveEntry archiveEntry = ArchiveUtils.createArchiveEntry(entryName, ArchiveType.TARGZ, file.length());

                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    archiveOutputStream.putArchiveEntry(archiveEntry);
                    IOUtils.copy(fileInputStream, archiveOutputStream);
                    archiveOutputStream.closeArchiveEntry();
                }
            }
        };


        // Save the repacked package to the virtual repository
        SaveResourceContext saveResourceContext = new SaveResourceContext.Builder(resource, stream).build();
        // The stream is written lazily as the repository service reads it, so the extracted files
        // must still exist at this point.
        return repoService.saveResource(virtualRepo, saveResourceContext);
    }

    private boolean hasExternalDependencies(VirtualRepoDescriptor descriptor, BowerMetadata metadata) {
        if (metadata == null || metadata.dependencies == null){
            return false;
        }
        // Searching only for one external description
        Map.Entry<String, String> dependency = metadata.dependencies.entrySet().stream().filter(entry -> isExternalDependency(descriptor, entry)).findFirst().orElse(null);
        if (dependency != null){
            return true;
        }
        return false;
    }

    private boolean isExternalDependency(VirtualRepoDescriptor descriptor, Map.Entry<String, String> e) {
        // The dependency name is passed as null because only the fetcher's type matters here. A
        // NpmNopFetcher means the value is not an external reference.
        NpmRemoteFetcher fetcher = NpmDependencyFetcherFactory.create(descriptor, e.getValue(), null);
        if (fetcher instanceof NpmNopFetcher){
            return false;
        }
        return true;
    }

    private boolean shouldTakeAction(VirtualRepo virtualRepo, RepoResource resource) {
        VirtualRepoDescriptor descriptor = (VirtualRepoDescriptor) virtualRepo.getDescriptor();
        if (descriptor.getType().equals(RepoType.Bower)){
            // So let's inspect the specific resource
            if (BowerUtils.isBowerFile(resource.getRepoPath().getName())) {
                // This request is for a package,
                return true;
            }
        }
        return false;
    }
}
