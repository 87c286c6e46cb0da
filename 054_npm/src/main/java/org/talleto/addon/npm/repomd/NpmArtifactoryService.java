/*
 * Finds npm artifacts in one repository by their properties, and treats a null attribute value as
 * a removal. findArtifacts chooses its query from the work context. When the context asks to load
 * versions, a single eager AQL query also returns each item's npm.version property, and that value
 * becomes the artifact's version. Otherwise it wraps plain file infos and leaves the version
 * empty. factoryServiceForRepo builds a service whose context has version loading off.
 */
package org.talleto.addon.npm.repomd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.md.Properties;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;

/**
 * Artifactory artifacts manager
 */
public class NpmArtifactoryService extends ArtifactoryService<NpmWorkContext> {

    public NpmArtifactoryService(NpmWorkContext context, String repoKey) {
        super(context, repoKey);
    }

    @Override
    public void setAttribute(String path, String key, Object value) {
        // A null value deletes every value of the key instead of storing it. Properties are
        // written back only if the path had some, so a path with none is left untouched.
        if (value == null) {
            Properties properties = propertiesService.getProperties(repoPath(path));
            if (!properties.isEmpty()) {
                properties.removeAll(key);
                propertiesService.setProperties(repoPath(path), properties, true);
            }
        } else {
            super.setAttribute(path, key, value);
        }
    }

    @Override
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        if (context.isLoadArtifactsVersions()) {
            AqlBase.AndClause<AqlApiItem> and = filterByProperties(properties);
            // Limits the returned property rows to the npm.version key, so the value included
            // below is the version and not some other property.
            and.append(AqlBase.propertyResultFilter(AqlApiItem.property().key().equal("npm.version")));

            AqlApiItem aql = AqlApiItem.create().filter(and).include(AqlApiItem.property().value());

            AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(aql);
            return result.getResults()
                    .stream()
                    .<Artifact>map(aqlItem -> {
                        FileInfoImpl fileInfo = toFileInfo.apply(aqlItem);
                        NpmArtifactoryArtifact artifact = new NpmArtifactoryArtifact(fileInfo);
                        // Only rows that are AqlProperty instances carry a value. Any other row
                        // yields an artifact with a null version.
                        if (aqlItem instanceof AqlProperty) {
                            artifact.setPackageVersion(((AqlProperty) aqlItem).getValue());
                        }
                        return artifact;
                    })
                    .collect(Collectors.toList());
        }
        // Without version loading, artifacts carry only their file info. Copying into a new
        // ArrayList widens the element type to Artifact.
        List<FileInfoImpl> artifacts = findFilesInfoByProperty(properties);
        List<NpmArtifactoryArtifact> npmArtifacts = artifacts.stream().map(NpmArtifactoryArtifact::new).collect(Collectors.toList());
        return new ArrayList<>(npmArtifacts);
    }

    public static Repo<NpmWorkContext> factoryServiceForRepo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NpmPackageWorkContext npmPackageWorkContext = new NpmPackageWorkContext(repoPath);
        return new NpmArtifactoryService(npmPackageWorkContext, repoKey);
    }
}
