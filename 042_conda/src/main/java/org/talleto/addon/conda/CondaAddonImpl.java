/*
 * Turns file-system items into ADD or REMOVE index events for the conda service, forwards
 * repository reindex requests, and builds a UI view of one package's metadata. For the view it
 * creates a work context, an artifact service and a fresh indexer scoped to the repository root.
 * It passes them with the full path to the service, then copies fields from the returned package
 * record into a CondaMetadataInfo. The injected CondaService is the only state shared by these
 * methods.
 */
package org.talleto.addon.conda;

import java.util.List;
import java.util.stream.Collectors;

import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.conda.repomd.CondaArtifactoryService;
import org.talleto.addon.conda.repomd.CondaPackageWorkContext;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.sapi.fs.VfsItem;
import org.jalrenor.repomd.conda.CondaIndexEvent;
import org.jalrenor.repomd.conda.CondaMetadataIndexer;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.model.RepoDataPackage;
import org.springframework.beans.factory.annotation.Autowired;

public class CondaAddonImpl implements CondaAddon {

    private CondaService condaService;

    @Autowired
    public CondaAddonImpl(CondaService condaService) {
        this.condaService = condaService;
    }


    @Override
    public void addCondaPackage(VfsItem fsItem) {
        // The second event argument is null. The cast requires getInfo to return a FileInfo, so
        // any other info type fails with ClassCastException before an event is created.
        CondaIndexEvent addEvent = new CondaIndexEvent(new ArtifactoryArtifact((FileInfo) fsItem.getInfo()), null, CondaIndexEvent.EventType.ADD);
        condaService.requestMetadataCalculation(addEvent);
    }

    @Override
    public void removeCondaPackage(VfsItem fsItem) {
        // Built the same way as the add event, so both kinds reach the service through the single
        // requestMetadataCalculation entry point and differ only in the event type.
        CondaIndexEvent removeEvent = new CondaIndexEvent(new ArtifactoryArtifact((FileInfo) fsItem.getInfo()), null, CondaIndexEvent.EventType.REMOVE);
        condaService.requestMetadataCalculation(removeEvent);
    }

    @Override
    public void reindexRepository(String repoKey, boolean async) {
        condaService.reindexRepository(repoKey, async);
    }

    public boolean isDefault() {
        return false;
    }

    public CondaMetadataInfo getCondaMetadataToUiModel(RepoPath path) {
        // The context and artifact service are built from a path that keeps only the repository
        // key; for example, any item in repo "conda-local" gives the root of "conda-local". The
        // full original path is still what selects the package below.
        RepoPath repoPath = RepoPathFactory.create(path.getRepoKey());
        CondaWorkContext condaWorkContext = new CondaPackageWorkContext(repoPath);
        CondaArtifactoryService condaArtifactoryService = new CondaArtifactoryService(condaWorkContext, repoPath.getRepoKey());
        CondaMetadataIndexer indexer = new CondaMetadataIndexer();
        RepoDataPackage repoDataPackage = condaService.getCondaMetadataModel(path, condaArtifactoryService, indexer);

        CondaMetadataInfo condaMetadataInfo = new CondaMetadataInfo();
        condaMetadataInfo.setNoarch(repoDataPackage.getNoarch());
        // Platform and arch are read from the nested index object rather than the package itself,
        // so a package record without an index throws here.
        condaMetadataInfo.setPlatform(repoDataPackage.getIndex().getPlatform());
        condaMetadataInfo.setArch(repoDataPackage.getIndex().getArch());
        condaMetadataInfo.setVersion(repoDataPackage.getVersion());
        condaMetadataInfo.setTimestamp(repoDataPackage.getTimestamp());
        condaMetadataInfo.setLicense(repoDataPackage.getLicense());
        condaMetadataInfo.setName(repoDataPackage.getName());
        // Each dependency string becomes one CondaUiDependency in the same order; a null depends
        // list throws at stream().
        condaMetadataInfo.setDepends(getCondaUiDependencyList(repoDataPackage.getDepends()));
        condaMetadataInfo.setBuild(repoDataPackage.getBuild());
        condaMetadataInfo.setBuildNumber(repoDataPackage.getBuildNumber());
        condaMetadataInfo.setLicenseFamily(repoDataPackage.getLicenseFamily());
        condaMetadataInfo.setFeatures(repoDataPackage.getFeatures());
        condaMetadataInfo.setTrackFeatures(repoDataPackage.getTrackFeatures());

        return condaMetadataInfo;
    }

    private List<CondaUiDependency> getCondaUiDependencyList(List<String> depends) {
        return depends.stream()
                .map(CondaUiDependency::new)
                .collect(Collectors.toList());
    }

    public boolean isCondaPackage(String path) {
        // Matching is by suffix only and case-sensitive: "pkg-1.0-0.tar.bz2" and "pkg-1.0-0.conda"
        // match, while "pkg.TAR.BZ2" and "pkg.tar.gz" do not.
        return path.endsWith(".tar.bz2") || path.endsWith(".conda");
    }

}
