// Stand-in for the maker's Helm repository-metadata library: reads the Chart.yaml (and requirements.yaml) at the top
// of a chart archive.
package org.jalrenor.repomd.helm;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.helm.model.HelmChartMetadata;
import org.jalrenor.repomd.helm.model.HelmMetadata;
import org.jalrenor.repomd.helm.model.HelmRequirementsMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelmMetadataExtractor implements PackageMetadataExtractor<HelmWorkContext, HelmMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(HelmMetadataExtractor.class);

    private final ObjectMapper yamlMapper;

    public HelmMetadataExtractor(ObjectMapper yamlMapper) {
        this.yamlMapper = yamlMapper;
    }

    /**
     * The metadata of the chart; null when there is no artifact or it can't be read, a metadata without a chart when
     * the archive holds no Chart.yaml in its top folder.
     */
    @Override
    @Nullable
    public HelmMetadata extract(Repo<HelmWorkContext> repo, @Nullable Artifact artifact) {
        if (artifact == null) {
            return null;
        }
        try (InputStream content = repo.read(artifact.getPath())) {
            return content == null ? null : extract(content);
        } catch (Exception e) {
            log.warn("Could not read the Chart.yaml of '{}' in '{}': {}", artifact.getPath(), repo.getId(),
                    e.getMessage());
            log.debug("", e);
            return null;
        }
    }

    /**
     * The metadata of a chart archive (a gzipped tar whose top folder holds Chart.yaml); the stream is read, not
     * closed.
     */
    public HelmMetadata extract(InputStream chart) throws IOException {
        HelmMetadata metadata = new HelmMetadata();
        HelmRequirementsMetadata requirements = null;
        TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new BufferedInputStream(chart)));
        for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
            String name = entry.getName().replaceFirst("^\\./", "");
            if (entry.isDirectory() || !name.matches("[^/]+/(Chart|requirements)\\.yaml")) {
                continue;
            }
            byte[] yaml = tar.readAllBytes();
            if (name.endsWith("/Chart.yaml")) {
                metadata.helmChart = yamlMapper.readValue(yaml, HelmChartMetadata.class);
            } else if (yaml.length > 0) {
                requirements = yamlMapper.readValue(yaml, HelmRequirementsMetadata.class);
            }
        }
        if (metadata.helmChart != null && metadata.helmChart.dependencies != null) {
            metadata.dependencies = metadata.helmChart.dependencies;
        } else if (requirements != null) {
            metadata.dependencies = requirements.dependencies;
        }
        return metadata;
    }
}
