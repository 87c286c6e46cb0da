package org.jalrenor.repomd.debian.extractor;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

/**
 * Dpkg extractor for Debian repositories: Filename is the package's path from the repository root (the archive
 * root that apt's sources name), and MD5sum goes into the stanza as the work context says.
 */
public class DebianMetadataExtractor extends DpkgMetadataExtractor {

    private final DebianRepoWorkContext workContext;

    public DebianMetadataExtractor(DebianRepoWorkContext workContext) {
        this.workContext = workContext;
    }

    @Override
    protected boolean shouldAppendMd5ToPackagesFile() {
        return workContext.shouldAppendMd5ToPackagesFile();
    }

    @Override
    protected void writeArtifactPath(DpkgMetadata metadata, Artifact artifact) {
        String path = artifact.getPath();
        appendOrReplace(metadata, "Filename", metadata.artifactRelativePath, path);
        metadata.artifactRelativePath = path;
    }
}
