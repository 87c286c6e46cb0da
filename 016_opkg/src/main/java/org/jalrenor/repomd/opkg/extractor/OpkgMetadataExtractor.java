/*
 * Adapts the dpkg metadata extractor to opkg feeds. It supplies no package metadata validators,
 * turns off appending MD5 to the Packages file, and records only the package file name as the
 * Filename field instead of a relative path.
 */
package org.jalrenor.repomd.opkg.extractor;

import java.util.Collections;
import java.util.Map;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.validator.DpkgPackageMetadataValidator;
import org.jalrenor.repomd.util.PathUtils;

public class OpkgMetadataExtractor extends DpkgMetadataExtractor {

    @Override
    protected Map<String, DpkgPackageMetadataValidator> getDpkgMetadataValidators(DpkgWorkContext workContext) {
        return Collections.emptyMap();
    }

    @Override
    protected boolean shouldAppendMd5ToPackagesFile() {
        return false;
    }

    @Override
    public void writeArtifactPath(DpkgMetadata metadata, Artifact artifact) {
        // For example, the artifact path feeds/main/foo_1.0_arm.ipk gives foo_1.0_arm.ipk.
        String artifactPath = PathUtils.getFileName(artifact.getPath()); // Only the package file name, not the full relative path
        // The previous relative path is passed along with the new value so an existing Filename
        // entry holding it can be replaced rather than a second one added.
        appendOrReplace(metadata, "Filename", metadata.artifactRelativePath, artifactPath);
        // Kept in step with the Filename field so later readers of artifactRelativePath see the
        // same bare name.
        metadata.artifactRelativePath = artifactPath;
    }
}
