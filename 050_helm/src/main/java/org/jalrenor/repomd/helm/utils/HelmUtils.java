// Stand-in for the maker's Helm repository-metadata library: the YAML mapper of Helm files, the empty index, what is
// a chart.
package org.jalrenor.repomd.helm.utils;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import org.jalrenor.repomd.helm.model.HelmIndexYamlMetadata;

public abstract class HelmUtils {

    public static final String INDEX_YAML = "index.yaml";
    public static final String API_VERSION = "v1";

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES))
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Reads and writes Chart.yaml, requirements.yaml and index.yaml; unknown fields are skipped.
     */
    public static ObjectMapper getYamlObjectMapper() {
        return YAML_MAPPER;
    }

    /**
     * An index with no chart, generated now.
     */
    public static HelmIndexYamlMetadata emptyIndexYaml() {
        HelmIndexYamlMetadata index = new HelmIndexYamlMetadata();
        index.apiVersion = API_VERSION;
        index.entries = new TreeMap<>();
        index.generated = now();
        return index;
    }

    /**
     * A chart is a .tgz archive.
     */
    public static boolean isHelmFile(String fileName) {
        return fileName != null && fileName.endsWith(".tgz");
    }

    /**
     * The time now as Helm writes it (RFC 3339, UTC).
     */
    public static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
