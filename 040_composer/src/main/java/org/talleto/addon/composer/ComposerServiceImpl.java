/*
 * Turns a deployed composer archive into artifact properties and package and repository indexes.
 * On deployment, extractAndPersistMetadata reads composer.json through extractMetadata, writes the
 * composer.* properties in tagPackageWithProps, and only a non-null result leads to
 * indexComposerPackageAndRepo. Deletion skips extraction and reindexes using the package name
 * carried in the work item. A full reindex queries AQL for candidate archives in one repository
 * and runs the same extract, tag and index chain on each. Calls that must go through the
 * container-managed ComposerService are made on the bean from getTransactionalMe rather than on
 * this, so the interface's @Async settings can apply; the injected services are the only shared
 * state.
 */
package org.talleto.addon.composer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.addon.composer.index.ComposerDeleteCopyMoveWorkItem;
import org.talleto.addon.composer.index.ComposerPackageIndexWorkItem;
import org.talleto.addon.composer.index.ComposerPackageWorkItem;
import org.talleto.addon.composer.repomd.ComposerPackageIndexWorkContextImpl;
import org.talleto.addon.composer.repomd.ComposerRepoIndexWorkContextImpl;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.descriptor.property.Property;
import org.talleto.md.Properties;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.InvalidNameException;
import org.codehaus.jackson.JsonNode;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.composer.ComposerIndexEvent;
import org.jalrenor.repomd.composer.ComposerMetadataExtractor;
import org.jalrenor.repomd.composer.ComposerPackageMetadataIndexer;
import org.jalrenor.repomd.composer.ComposerRepoMetadataIndexer;
import org.jalrenor.repomd.composer.context.ComposerPackageIndexWorkContext;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;
import org.jalrenor.repomd.composer.util.ComposerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComposerServiceImpl implements ComposerService {

    private static final Logger log = LoggerFactory.getLogger(ComposerServiceImpl.class);

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private AqlService aqlService;


    @Override
    public void handlePackageDeployment(ComposerPackageWorkItem workItem) {
        // The name is finalized here even though extractAndPersistMetadata already finalized a
        // non-blank name, so the index work item always carries the finalized form.
        log.debug("Attempting to extract the metadata for artifact: '{}'", workItem.getPath().toPath());

        // Get the tarball, and extract the metadata
        ComposerVersionMetadata metadata = extractAndPersistMetadata(workItem.getPath());
        // Null means the artifact was not found, extraction produced nothing, or tagging failed;
        // in each case nothing is indexed.
        if (metadata != null) {
            String name = finalizeName(metadata.name);
            ComposerPackageIndexWorkItem packageIndexWorkItem
                    = new ComposerPackageIndexWorkItem(name, workItem.getPath(),
                    workItem.getBaseUrl());

            // Going through the context bean instead of a direct call lets the
            // @Async(delayUntilAfterCommit, workQueue) settings on indexComposerPackageAndRepo
            // take effect.
            getTransactionalMe().indexComposerPackageAndRepo(packageIndexWorkItem);
        }
    }

    @Override
    public void handlePackageDeletion(ComposerDeleteCopyMoveWorkItem workItem) {
        // No extraction here, because the package name arrives with the work item; the package and
        // repository indexes are rebuilt for that name and path.
        ComposerPackageIndexWorkItem packageIndexWorkItem
                = new ComposerPackageIndexWorkItem(workItem.getPackageName(), workItem.getPath(), workItem.getBaseUrl());
        getTransactionalMe().indexComposerPackageAndRepo(packageIndexWorkItem);
    }

    @Override
    public ComposerVersionMetadata extractAndPersistMetadata(RepoPath repoPath) {
        // extractMetadata writes no properties; persisting happens only after the name is
        // normalized below.
        ComposerVersionMetadata metadata = extractMetadata(repoPath);
        if (metadata == null) {
            log.debug("No metadata object is available for indexing for ");
            return null;
        }

        // A blank name is left untouched so tagPackageWithProps rejects it with
        // InvalidNameException instead of storing an empty name.
        if (StringUtils.isNotBlank(metadata.name)) {
            // Assign the metadata.name the 'finalized' name (if defined)
            metadata.name = finalizeName(metadata.name);
        }

        log.debug("Attempting to tag artifact '{}' with properties", repoPath.toPath());
        // Both tagging failures are logged and turned into a null result rather than propagated,
        // so a caller such as the reindex loop moves on to the next archive instead of aborting.
        try {
            tagPackageWithProps(repoPath, metadata);
        } catch (InvalidVersionException e) {
            log.warn("Failed to persist package metadata for '{}'. {}", repoPath.toPath(), e.getMessage());
            log.debug("Failed to persist package metadata for.", e);
            metadata = null;
        } catch (InvalidNameException e) {
            log.warn("Failed to persist package metadata for '{}'", repoPath.toPath());
            log.error(e.getMessage());
            metadata = null;
        }

        return metadata;
    }

    @Override
    public ComposerVersionMetadata extractMetadata(RepoPath repoPath) {
        // Builds a work context and repository accessor for the path's repo key, resolves the
        // artifact by its path inside that repo, and hands both to ComposerMetadataExtractor; a
        // missing artifact yields null.
        PackageWorkContext context = new PackageWorkContext(repoPath);
        ArtifactoryService repo = new ArtifactoryService(context, repoPath.getRepoKey());
        Artifact artifact = repo.artifact(repoPath.getPath());
        if (artifact == null) {
            log.debug("Artifact not found on repoPath: " + repoPath);
            return null;
        }
        return new ComposerMetadataExtractor().extract(repo, artifact);
    }

    /**
     * The package index is written first and the repository index second; the repository step does
     * nothing once root metadata exists (see indexRepository).
     */
    @Override
    public void indexComposerPackageAndRepo(ComposerPackageIndexWorkItem workItem) {
        /* Persist the package data to the indexer */
        indexPackage(workItem.getPath(), workItem.getName(), workItem.getBaseUrl());

        /* Persist the repository data to the indexer */
        String repoKey = workItem.getPath().getRepoKey();
        indexRepository(repoKey, workItem.getBaseUrl());
    }

    @Override
    public void extractAndIndexAllComposerPackages(final ComposerPackageWorkItem workItem) {
        HashMap<String, RepoPath> packages = Maps.newHashMap();
        // Only archives in the work item's repository are considered; the work item's path is used
        // solely for its repo key.
        List<RepoPath> candidates = getCandidatesForIndex(workItem.getPath().getRepoKey());

        // Candidates are handled one after another in this call, and indexComposerPackageAndRepo
        // is called on this directly, so each package is indexed inside the same run rather than
        // queued.
        candidates.forEach((RepoPath repoPath) -> {
            ComposerVersionMetadata metadata = extractAndPersistMetadata(repoPath);

            if (metadata != null) {
                String name = finalizeName(metadata.name);
                // Packages whose finalized name is blank are skipped and never indexed.
                if (StringUtils.isNotBlank(name)) {
                    packages.put(name, repoPath);
                    ComposerPackageIndexWorkItem packageIndexWorkItem
                            = new ComposerPackageIndexWorkItem(name, repoPath, workItem.getBaseUrl());

                    indexComposerPackageAndRepo(packageIndexWorkItem);
                }
            }
        });
    }

    @Override
    public void reindexAll(RepoPath path, String baseUrl, boolean async) {
        /* Trigger the reindex */
        ComposerPackageWorkItem workItem = new ComposerPackageWorkItem(path, baseUrl);

        // async=true routes through the context bean so the @Async workQueue on
        // extractAndIndexAllComposerPackages applies; async=false runs the whole reindex directly
        // in this call.
        if (async) {
            getTransactionalMe().extractAndIndexAllComposerPackages(workItem);
        } else {
            extractAndIndexAllComposerPackages(workItem);
        }
    }

    /**
     * Will run the indexing of the requested package.
     *
     * @param repoPath    The distribution full path (repo + path + filename)
     * @param packageName The name of the package (as provided the distribution, composer.json)
     * @param baseUrl     The base URL of the server that the indexing will be performed on
     */
    private void indexPackage(RepoPath repoPath, String packageName, String baseUrl) {
        // The context carries the archive path, package name and base URL that
        // ComposerPackageMetadataIndexer uses for this one package.
        ComposerPackageIndexWorkContextImpl context =
                new ComposerPackageIndexWorkContextImpl(repoPath, packageName, baseUrl);
        ArtifactoryService<ComposerPackageIndexWorkContext> repo =
                new ArtifactoryService(context, repoPath.getRepoKey());


        ComposerPackageMetadataIndexer indexer = new ComposerPackageMetadataIndexer();

        indexer.index(repo, new ComposerIndexEvent[]{});
    }

    /**
     * Will index the repository, unless its root metadata already exists.
     *
     * @param repoKey The target repository where an indexing is needed
     * @param baseUrl The base URL of the server on which the indexing will be performed
     */
    private void indexRepository(String repoKey, String baseUrl) {

        // check for root metadata
        RepoPath repoPath = RepoPathFactory.create(repoKey, ComposerUtils.getRootMetadataPath());
        // The repository index is built only when the root metadata file is absent; an existing
        // root file is left as is on later deployments and deletions.
        if (!repositoryService.exists(repoPath)) {

            // Unlike the package context, this one is rooted at the repository itself rather than
            // at an artifact path.
            ComposerRepoIndexWorkContextImpl context =
                    new ComposerRepoIndexWorkContextImpl(InternalRepoPathFactory.create(repoKey), baseUrl);
            ArtifactoryService repo = new ArtifactoryService(context, repoKey);
            new ComposerRepoMetadataIndexer().index(repo, new ComposerIndexEvent[]{});
        }
    }

    /**
     * Will tag an artifact with the available metadata.
     *
     * @param repoPath         The target path of the artifact we want to tag with metadata
     * @param composerMetadata The metadata to tag the artifact with
     * @throws InvalidVersionException if the extracted composer.json does not have a version
     *                                 to tag the artifact with, and we don't have
     *                                 an existing property assigned to this artifact.
     */
    private void tagPackageWithProps(RepoPath repoPath, ComposerVersionMetadata composerMetadata)
            throws InvalidVersionException {
        // Null metadata or a path that no longer exists makes this a silent no-op, so no exception
        // and no properties.
        if ((composerMetadata != null) && repositoryService.exists(repoPath)) {
            if (StringUtils.isBlank(composerMetadata.name)) {
                throw new InvalidNameException(
                        "Unable to read the package name from the extracted composer.json file");
            }

            // Version rule, e.g. props "1.0.0" and json "1.1.0": update; props "1.0.0" and json
            // "1.0.0": no write; props "1.0.0" and no json version: keep "1.0.0"; props absent and
            // json "2.0": write "2.0"; both absent: InvalidVersionException.
            boolean updateVersion = false;
            String versionFromProps = getVersionFromProps(repoPath);
            if (composerMetadata.version != null) {
                if ((versionFromProps != null) && !versionFromProps.equals(composerMetadata.version)) {
                    updateVersion = true;
                } else if (versionFromProps == null) {
                    updateVersion = true;
                }
            } else if (versionFromProps == null) {
                throw new InvalidVersionException(
                        "Unable to read the package version from the extracted composer.json file");
            }


            /* At this stage we already know (for sure) if we have to set a new version property */
            propertiesService.addProperty(repoPath, null, new Property("composer.name"),
                    finalizeName(composerMetadata.name));

            // composer.name was written unconditionally just above with the finalized name; the
            // version is written only when the decision above required it.
            if (updateVersion) {
                propertiesService.addProperty(repoPath, null, new Property("composer.version"),
                        composerMetadata.version);
            }

            // A blank description produces no property rather than an empty one.
            if (StringUtils.isNotBlank(composerMetadata.description)) {
                propertiesService.addProperty(repoPath, null, new Property("composer.description"),
                        composerMetadata.description);
            }

            // Setting keywords props
            ArrayList<String> keywords = Lists.newArrayList();
            // Each keyword node contributes its text value; a missing keywords node leaves the
            // list empty and no property is written.
            if (composerMetadata.keywords != null) {
                for (JsonNode node : composerMetadata.keywords) {
                    keywords.add(node.getTextValue());
                }
            }

            if (!keywords.isEmpty()) {
                propertiesService.addProperty(repoPath, null, new Property("composer.keywords"),
                        keywords.toArray(new String[keywords.size()]));
            }

            // A composer.json without a type is recorded as "library", so composer.type is always
            // set.
            String type = composerMetadata.type != null ? composerMetadata.type : "library";
            propertiesService.addProperty(repoPath, null, new Property("composer.type"), type);

            ArrayList<String> authors = Lists.newArrayList();
            if (composerMetadata.authors != null) {
                // Only author entries with a non-blank "name" field are kept; entries without one
                // are dropped.
                composerMetadata.authors.forEach(jsonNode -> {
                    JsonNode name = jsonNode.get("name");
                    String textValue = name != null ? name.getTextValue() : null;
                    if (StringUtils.isNotBlank(textValue)) {
                        authors.add(textValue);
                    }
                });
            }

            if (!authors.isEmpty()) {
                propertiesService.addProperty(repoPath, null, new Property("composer.author"),
                        authors.toArray(new String[authors.size()]));
            }

            if (composerMetadata.license != null) {
                // The license field may be a single string or an array of strings
                JsonNode licenses = composerMetadata.license;
                // A plain non-blank string like "MIT" is stored as one value; anything else,
                // including an array like ["MIT","GPL-2.0"] or a blank string, goes to the
                // iterating branch.
                if (!licenses.isArray() && StringUtils.isNotBlank(licenses.getTextValue())) {
                    // It's just a single text value
                    propertiesService.addProperty(repoPath, null,
                            new Property("artifactory.licenses"), licenses.getTextValue());
                } else {
                    // Assume it's iterable (array)
                    ArrayList<String> licenseArr = Lists.newArrayList();
                    licenses.forEach(jsonNode -> {
                        // Elements without a text value are skipped, so ["MIT", 5] stores only
                        // "MIT".
                        if (jsonNode.getTextValue() != null) {
                            licenseArr.add(jsonNode.getTextValue());
                        }
                    });

                    // The property is written even when no license text was collected, with an
                    // empty value array.
                    propertiesService.addProperty(repoPath, null,
                            new Property("artifactory.licenses"),
                            licenseArr.toArray(new String[licenseArr.size()]));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersionFromProps(RepoPath repoPath) {
        // Returns the first value of composer.version; with several values it is whichever the
        // set's iterator yields first, and null when there are no properties or no such key.
        Properties properties = propertiesService.getProperties(repoPath);
        if (!properties.isEmpty()) {
            Set<String> values = properties.get("composer.version");
            if ((values != null) && (!values.isEmpty()) && (values.size() > 0)) {
                return values.iterator().next();
            }
        }

        return null;
    }

    /**
     * Will apply some of the rules for naming a package so it will not collide with the composer behavior.
     *
     * @param name Supplied name (input presumably from composer.json of the package)
     * @return A finalized name that is sane
     */
    private String finalizeName(String name) {
        // Both tagging and indexing use this same normalization, so the stored composer.name and
        // the indexed name match.
        return ComposerUtils.finalizePackageName(name);
    }

    /**
     * Get the artifacts with composer extensions that lack the name or version property,
     * as candidates for indexing.
     *
     * @return List of repoPaths of candidates for indexing
     */
    private List<RepoPath> getCandidatesForIndex(String repoKey) {
        log.debug("Searching for candidates for indexing");
        List<RepoPath> paths = Lists.newArrayList();
        // The query restricts to this repository, to names ending in a composer extension, and to
        // items matching the OR of two key notEquals tests on composer.name and composer.version.
        AqlApiItem query = AqlApiItem.create()
                .filter(AqlApiItem.and(
                        AqlApiItem.repo().equal(repoKey),
                        getComposerExtensionsOrClause(),
                        (AqlApiItem.or(AqlApiItem.property().key().notEquals("composer.name"),
                                AqlApiItem.property().key().notEquals("composer.version")))
                        ));

        // Eager execution loads every matching row into memory before the paths are built.
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        log.debug("Found {} candidates", result.getSize());
        result.getResults().forEach(aqlItem -> {
            log.debug("Artifact '{}' is a candidate for indexing", aqlItem.getPath() + "/" + aqlItem.getName());
            // Paths are rebuilt as path + "/" + name, e.g. path "vendor/pkg" and name
            // "pkg-1.0.zip" give "vendor/pkg/pkg-1.0.zip" in the item's repo.
            paths.add(InternalRepoPathFactory.create(aqlItem.getRepo(), aqlItem.getPath() + "/" + aqlItem.getName()));
        });

        return paths;
    }

    private AqlBase.OrClause<AqlApiItem> getComposerExtensionsOrClause() {
        // Each key ext of ComposerUtils.EXTENSIONS adds a name match on "*." + ext, ORed together,
        // so any supported extension qualifies.
        AqlBase.OrClause<AqlApiItem> extensionsOrClause = AqlBase.or();
        Set<String> extensions = ComposerUtils.EXTENSIONS.keySet();
        extensions.forEach(ext -> extensionsOrClause.append(AqlApiItem.name().matches("*." + ext)));

        return extensionsOrClause;
    }

    /**
     * Fetched from the context on every call instead of using this, so calls pass through the
     * container's handling of ComposerService.
     */
    private ComposerService getTransactionalMe() {
        return ContextHelper.get().beanForType(ComposerService.class);
    }
}
