// Stand-in for the maker's Helm repository-metadata library: keeps a local repository's index.yaml in step with the
// charts added and removed, and marks each indexed chart with its name and version (attributes chart.name and
// chart.version).
package org.jalrenor.repomd.helm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.helm.model.HelmChartMetadata;
import org.jalrenor.repomd.helm.model.HelmIndexYamlMetadata;
import org.jalrenor.repomd.helm.model.HelmMetadata;
import org.jalrenor.repomd.helm.utils.HelmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call reads index.yaml once, applies a whole batch of Add and Remove events to that
 * in-memory copy, and writes the result back once. Adding a chart also sets its chart.name and
 * chart.version attributes.
 */
public class HelmMetadataIndexer implements RepoMetadataIndexer<HelmWorkContext, HelmIndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(HelmMetadataIndexer.class);

    public static final String CHART_NAME = "chart.name";
    public static final String CHART_VERSION = "chart.version";

    /**
     * One index writer at a time per repository.
     */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    private final ObjectMapper mapper = HelmUtils.getYamlObjectMapper();

    @Override
    public void index(Repo<HelmWorkContext> repo, HelmIndexEvent... indexEvents) {
        // The lock object is per repository id, so the whole read, edit and write of one
        // repository's index runs under it. Two batches on the same repository therefore can't
        // overwrite each other's entries, while different repositories still index in parallel.
        synchronized (LOCKS.computeIfAbsent(repo.getId(), key -> new Object())) {
            HelmIndexYamlMetadata index = readIndex(repo);
            for (HelmIndexEvent event : indexEvents) {
                // Events of any other subclass fall through both checks and are skipped.
                if (event instanceof HelmIndexEvent.Add) {
                    add(repo, index, event.getArtifact().getPath(), event.getArtifact().getLastModified());
                } else if (event instanceof HelmIndexEvent.Remove) {
                    remove(index, (HelmIndexEvent.Remove) event);
                }
            }
            // The generated time is refreshed and the file rewritten even when no event changed an
            // entry.
            index.generated = HelmUtils.now();
            try {
                repo.write(HelmUtils.INDEX_YAML, new ByteArrayInputStream(mapper.writeValueAsBytes(index)));
            } catch (IOException e) {
                // Wrapped unchecked, so a failed write ends the call after the in-memory changes
                // and the attributes set by add.
                throw new IllegalStateException("Could not write the index.yaml of " + repo.getId(), e);
            }
            log.debug("Wrote the index.yaml of {} with {} charts", repo.getId(), index.entries.size());
        }
    }

    /**
     * The stored index of the repository, an empty one when there is none or it can't be read; its entries sorted
     * by chart name.
     */
    private HelmIndexYamlMetadata readIndex(Repo<HelmWorkContext> repo) {
        HelmIndexYamlMetadata index = null;
        if (repo.exists(HelmUtils.INDEX_YAML)) {
            try (InputStream in = repo.read(HelmUtils.INDEX_YAML)) {
                // A stream that exists but yields null is treated the same as a missing file, and
                // both lead to an empty index.
                index = in == null ? null : mapper.readValue(in, HelmIndexYamlMetadata.class);
            } catch (IOException e) {
                log.warn("The index.yaml of {} can't be read, writing it anew: {}", repo.getId(), e.getMessage());
            }
        }
        if (index == null) {
            index = HelmUtils.emptyIndexYaml();
        }
        // The stored apiVersion is overwritten, so the written file always carries the current
        // one.
        index.apiVersion = HelmUtils.API_VERSION;
        // Copying into a TreeMap keeps charts sorted by name and makes the map editable whatever
        // map type the mapper returned. Null entries become an empty map.
        index.entries = index.entries == null ? new TreeMap<>() : new TreeMap<>(index.entries);
        return index;
    }

    /**
     * Puts the chart's version in the index, replacing an entry of the same version.
     */
    private void add(Repo<HelmWorkContext> repo, HelmIndexYamlMetadata index, String path, long lastModified) {
        byte[] chart;
        try (InputStream in = repo.read(path)) {
            if (in == null) {
                log.debug("Chart '{}' is gone from {}, not indexed", path, repo.getId());
                return;
            }
            // The whole archive is held in memory because its bytes are used twice: once to
            // extract the metadata and once for the digest.
            chart = in.readAllBytes();
        } catch (IOException e) {
            log.warn("Could not read chart '{}' in {}: {}", path, repo.getId(), e.getMessage());
            return;
        }
        HelmMetadata metadata;
        try {
            metadata = new HelmMetadataExtractor(mapper).extract(new ByteArrayInputStream(chart));
        } catch (IOException e) {
            log.warn("'{}' in {} is not a readable chart, not indexed: {}", path, repo.getId(), e.getMessage());
            return;
        }
        HelmChartMetadata entry = metadata.helmChart;
        // Each early return in this method leaves the index and the chart's attributes untouched.
        if (entry == null || StringUtils.isBlank(entry.name) || StringUtils.isBlank(entry.version)) {
            log.warn("'{}' in {} has no Chart.yaml with a name and a version, not indexed", path, repo.getId());
            return;
        }
        entry.digest = DigestUtils.sha256Hex(chart);
        // A lastModified of 0 or less falls back to the current time.
        entry.created = lastModified > 0
                ? Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                : HelmUtils.now();
        entry.urls = Collections.singletonList(chartUrl(repo.getWorkContext(), path));
        // The TreeSet orders versions by HelmChartMetadata.compareTo, newest first.
        SortedSet<HelmChartMetadata> versions = index.entries.computeIfAbsent(entry.name, name -> new TreeSet<>());
        // compareTo returns 0 only for identical version text, so a plain add would keep the old
        // entry and drop the new one. Removing the old entry first lets the new digest, time and
        // URLs win.
        versions.removeIf(version -> entry.version.equals(version.version));
        versions.add(entry);
        repo.setAttribute(path, CHART_NAME, entry.name);
        repo.setAttribute(path, CHART_VERSION, entry.version);
        log.debug("Indexed chart {}:{} at '{}' in {}", entry.name, entry.version, path, repo.getId());
    }

    /**
     * Drops the version of the chart whose URL is the removed file; a chart left with no version leaves the index.
     */
    private void remove(HelmIndexYamlMetadata index, HelmIndexEvent.Remove event) {
        SortedSet<HelmChartMetadata> versions = index.entries.get(event.name);
        if (versions == null) {
            return;
        }
        String path = event.getArtifact().getPath();
        // A version is dropped only when both its version and one of its URLs match the removed
        // file. For example, a URL ending in "/charts/a-1.0.tgz" matches the path
        // "charts/a-1.0.tgz". This way the same version stored at another path stays listed.
        versions.removeIf(version -> StringUtils.equals(event.version, version.version) && version.urls != null
                && version.urls.stream().anyMatch(url -> url.equals(path) || url.endsWith("/" + path)));
        if (versions.isEmpty()) {
            index.entries.remove(event.name);
        }
    }

    private static String chartUrl(HelmWorkContext context, String path) {
        String baseUrl = context == null ? null : context.getBaseUrl();
        return (StringUtils.isBlank(baseUrl) ? "local://" : StringUtils.stripEnd(baseUrl, "/") + "/") + path;
    }
}
