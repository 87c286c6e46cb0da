/*
 * Serves the npm add-on entry points: package add, update, remove and tag changes, reindexing,
 * metadata for display, package.json validation and readme extraction. Most calls fetch NpmService
 * or NpmRepositoryTypeHelper from the internal context on each call and delegate to them. The
 * others use the injected RepositoryService and a Jackson ObjectMapper owned by this instance.
 * That mapper is configured once in the constructor and shared by every validation call.
 */
package org.talleto.addon.npm;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.npm.helpers.NpmRepositoryTypeHelper;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.MetadataVerificationException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.common.JsonParsingException;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NpmAddonImpl implements NpmAddon {

    private static final Logger log = LoggerFactory.getLogger(NpmAddonImpl.class);

    /**
     * Used only to read package.json during validation; its settings are applied in the
     * constructor, so they hold before any call reaches validateNpmPackageJson.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private RepositoryService repositoryService;

    public NpmAddonImpl() {
        // Nulls are left out when writing, and unknown JSON properties are ignored when reading,
        // so extra package.json fields never fail validation.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void addNpmPackage(FileInfo info, Set<String> deletedDistTagsProps) {
        InternalArtifactoryContext artifactoryContext = InternalContextHelper.get();
        NpmService npmService = artifactoryContext.beanForType(NpmService.class);
        // Added and updated packages take the same path; the caller's deleted dist-tag property
        // names are passed through so the index can drop those tags.
        npmService.addOrUpdateNpmPackage(info, deletedDistTagsProps);
    }

    @Override
    public void handleAddAfterCommit(FileInfo info) {
        InternalArtifactoryContext artifactoryContext = InternalContextHelper.get();
        NpmService npmService = artifactoryContext.beanForType(NpmService.class);
        // After commit there are no deleted dist-tags to report, so an empty mutable set is passed
        // in their place.
        npmService.addOrUpdateNpmPackage(info, new HashSet<>());
    }

    @Override
    public void removeNpmPackage(FileInfo info, Set<String> deletedDistTagsProps) {
        InternalArtifactoryContext artifactoryContext = InternalContextHelper.get();
        NpmService npmService = artifactoryContext.beanForType(NpmService.class);
        npmService.removeNpmPackage(info, deletedDistTagsProps);
    }

    @Override
    public void reindexAsync(RepoPath repoPath) {
        InternalArtifactoryContext artifactoryContext = InternalContextHelper.get();
        NpmRepositoryTypeHelper npmRepositoryTypeHelper = artifactoryContext.beanForType(NpmRepositoryTypeHelper.class);
        // Only local and virtual repository keys get through; a virtual key still reaches
        // NpmService.reindexRepo, which reindexes only local repositories and logs a skip for
        // anything else.
        if (npmRepositoryTypeHelper.isLocal(repoPath.getRepoKey()) ||
                npmRepositoryTypeHelper.isVirtual(repoPath.getRepoKey())) {
            NpmService npmService = artifactoryContext.beanForType(NpmService.class);
            npmService.reindexRepo(repoPath);
        }
    }

    @Nullable
    @Override
    public NpmMetadataInfo getNpmMetaDataInfo(RepoPath repoPath) {
        InternalArtifactoryContext artifactoryContext = InternalContextHelper.get();
        NpmService npmService = artifactoryContext.beanForType(NpmService.class);
        NpmMetadata metadata = npmService.getNpmMetadata(repoPath);

        // Returns null when the service finds no metadata, which is why the method is marked
        // @Nullable.
        return populateNpmMetadataInfo(metadata);
    }

    /**
     * Validate the {@code package.json} file given as {@code fsItem}.
     *
     * @param fsItem       The file to validate.
     * @param statusHolder The status holder populate errors.
     * @throws org.talleto.api.repo.exception.MetadataVerificationException If the file does not look as
     *                                                                          expected.
     */
    @Override
    public void validateNpmPackageJson(VfsItem fsItem, MutableStatusHolder statusHolder)
            throws MetadataVerificationException {
        // The cast assumes the item is a file; a folder item would fail here with
        // ClassCastException.
        VfsFile fsFile = (VfsFile) fsItem;
        String err = "Failed to parse package.json under: " + fsFile.getRepoPath().toPath();
        NpmPackageMetadataValidationModel npmPackageMetadataValidationModel;
        try {
            npmPackageMetadataValidationModel = objectMapper.readValue(fsFile.getStream(), NpmPackageMetadataValidationModel.class);
        } catch (JsonParsingException | IOException e) {
            // A non-blank parser message is appended, e.g. "Failed to parse package.json under:
            // repo/pkg/package.json. Unexpected end-of-input"; a blank message leaves err
            // unchanged.
            err += StringUtils.isNotBlank(e.getMessage()) ? ". " + e.getMessage() : "";
            // The error is recorded on the status holder with code 409, then thrown as well, so
            // the caller gets both the status and the exception.
            statusHolder.error(err, 409, new MetadataVerificationException(err), log);
            throw new MetadataVerificationException(err);
        }

        if (npmPackageMetadataValidationModel == null) {
            // Should not happen, but just to be sure.
            throw new MetadataVerificationException(err);
        } else if (StringUtils.isBlank(npmPackageMetadataValidationModel.name)) {
            // A parsable file whose name is missing or blank is rejected with the base message
            // plus this suffix; this path does not write to the status holder.
            throw new MetadataVerificationException(err + ". missing 'name' attribute value");
        }
    }

    @Override
    public String getReadme(String repoPath) {
        AuthorizationService authService = ContextHelper.get().getAuthorizationService();
        // Read permission is checked before existence, so a caller without access gets Forbidden
        // even when the path does not exist.
        if (!authService.canRead(RepoPathFactory.create(repoPath))) {
            throw new ForbiddenWebAppException("User does not have permission for : " + repoPath);
        }

        if (!repositoryService.exists(RepoPathFactory.create(repoPath))) {
            throw new NotFoundException(repoPath + " not found");
        }

        // Both the stream handle and the tar stream are closed on every exit, including the early
        // return when a readme is found.
        try (ResourceStreamHandle handle = getResourceHandler(repoPath))
        {
            // The artifact is read as a gzip-compressed tar, the .tgz layout of npm packages.
            try (TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(new GzipCompressorInputStream(handle.getInputStream()))) {
                for (ArchiveEntry packageArchiveEntry; (packageArchiveEntry = packageArchiveStream.getNextEntry()) != null; ) {
                    String entryName = packageArchiveEntry.getName();
                    // Entry names are compared with their first path element removed, so an entry
                    // such as package/README.md is compared as README.md.
                    entryName = PathUtils.stripFirstPathElement(entryName);
                    // Matching ignores case, so README.md and readme.MD both match; the first
                    // matching entry whose data can be read is the one returned.
                    if (StringUtils.equalsIgnoreCase(entryName, "Readme.md") &&
                            packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                        // On a TarArchiveInputStream this reads only the current entry's bytes,
                        // not the rest of the archive.
                        return IOUtils.toString(packageArchiveStream);
                    }
                }
                // An archive with no matching readme yields an empty string, not an error.
                return "";
            }
        } catch (IOException e) {
            log.error("Error while reading Readme file", e);
            // I/O failures are logged, then rethrown unchecked.
            throw new RuntimeException(e);
        }
    }


    @Override
    public void handleTags(FileInfo info, Set<String> deletedDistTagsProps) {
        InternalArtifactoryContext artifactoryContext = InternalContextHelper.get();
        NpmService npmService = artifactoryContext.beanForType(NpmService.class);
        // Tag changes reuse the add/update path, so the whole package index event is recomputed
        // along with the tag deletions.
        npmService.addOrUpdateNpmPackage(info, deletedDistTagsProps);
    }

    private ResourceStreamHandle getResourceHandler(String repoPath) {
        return repositoryService.getResourceStreamHandle(RepoPathFactory.create(repoPath));
    }

    @Nullable
    private NpmMetadataInfo populateNpmMetadataInfo(NpmMetadata metadata) {
        // No metadata means no info object; getNpmMetaDataInfo passes this null straight to its
        // caller.
        if (metadata == null) {
            return null;
        }
        NpmInfo npmInfo = new NpmInfo();
        npmInfo.setName(metadata.name);
        npmInfo.setVersion(metadata.version);
        // repository and license are JSON nodes and are flattened with asText; an absent node
        // stays null rather than becoming an empty string.
        npmInfo.setRepository(metadata.repository != null ? metadata.repository.asText() : null);
        npmInfo.setLicense(metadata.license != null ? metadata.license.asText() : null);
        npmInfo.setKeywords(metadata.keywords != null ? getKeywords(metadata.keywords) : null);
        npmInfo.setDescription(metadata.description);

        List<NpmDependency> dependencies = new ArrayList<>();
        if (metadata.getDependencies() != null) {
            // Dependency versions are used as given, while dev dependency values below are
            // converted with toString.
            metadata.getDependencies().forEach((key, val) -> dependencies.add(new NpmDependency(key, val)));
        }

        List<NpmDependency> devDependencies = new ArrayList<>();
        if (metadata.getDevDependencies() != null) {
            metadata.getDevDependencies().forEach((key, val) -> devDependencies.add(new NpmDependency(key, val.toString())));
        }
        // Both dependency lists are always non-null and are empty when the metadata has no such
        // map.
        return new NpmMetadataInfo(npmInfo, dependencies, devDependencies);
    }

    private String getKeywords(JsonNode keywordsNode) {
        String keywords = "";
        // Only a JSON array is joined, e.g. ["cli","http"] gives "cli, http"; a non-array node
        // gives an empty string.
        if (keywordsNode != null && keywordsNode.isArray()) {
            keywords = Joiner.on(", ").join(Iterators.transform(keywordsNode.getElements(), JsonNode::asText));
        }
        return keywords;
    }


}
