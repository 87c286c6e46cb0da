/*
 * Plays both the repository and its npm work context in tests, so indexing code can be driven
 * without a server. Files live in a path-sorted map of byte arrays and attributes in a per-path
 * map of string sets. Every write stamps a modification time from a clock that advances one minute
 * per write. index() builds an add or delete event for a tarball path, records the package name on
 * the context, then runs the package metadata indexer against this object. Several operations
 * throw UnsupportedOperationException.
 */
package org.jalrenor.repomd.npm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.npm.cache.NpmMetadataCache;
import org.jalrenor.repomd.npm.model.NpmArtifact;
import org.jalrenor.repomd.npm.model.NpmArtifactWrapper;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.util.LatestSemVerNpmVersionStrategy;
import org.jalrenor.repomd.npm.util.NpmVersionTags;

import com.google.common.collect.Multimap;

/**
 * Test helper: a local npm repository kept in memory, files with their attributes, and its work context, doing what
 * the core's repository would for the calls the npm library makes.
 */
class InMemoryNpmRepo implements Repo<NpmWorkContext>, NpmWorkContext {

    /**
     * The TreeMap keeps paths sorted, so both search methods return files in path order.
     */
    final Map<String, byte[]> files = new TreeMap<>();
    /**
     * Maps path to attribute name to values; values are stored as strings in insertion order.
     */
    final Map<String, Map<String, Set<String>>> attributes = new HashMap<>();
    /**
     * A path listed here makes canRead false; nothing else blocks reading.
     */
    final Set<String> unreadable = new HashSet<>();
    /**
     * The fixed start keeps times reproducible: write adds a minute before stamping, so the first
     * write is stamped 1_600_000_060_000 and each later one is newer.
     */
    private long clock = 1_600_000_000_000L;
    private final Map<String, Long> modified = new HashMap<>();
    private ExecutorService executor;
    private String packageName;
    private String alternativeDownloadUrl;
    private boolean loadArtifactsVersions;
    /**
     * This stays null unless a test sets it; getMetadataCache returns it as is.
     */
    NpmMetadataCache metadataCache;

    /**
     * What the core does after a deploy or delete of a tarball: read the package's name and version from it (or, for
     * a delete, from its properties), then index the package from the event.
     */
    void index(String name, String version, boolean delete) {
        // The path follows npm's tarball layout: name foo and version 1.0.0 give
        // foo/-/foo-1.0.0.tgz.
        String path = name + "/-/" + name + "-" + version + ".tgz";
        NpmIndexEvent event;
        if (delete) {
            // A delete needs no stored file: the Item is built from the path alone, and name and
            // version come from the arguments.
            event = new NpmIndexEvent.Delete(new Item(path), name, version, Set.of());
        } else {
            // For an add, artifact gives null unless the tarball is already stored. The event's
            // name and version then come from the extracted metadata, not from the arguments.
            NpmMetadata metadata = new NpmMetadataExtractor().extract(this, artifact(path));
            event = new NpmIndexEvent.Add(artifact(path), metadata.name, metadata.version, Set.of());
        }
        // This is set before indexing so that packageName() on this context answers the event's
        // package while the indexer runs.
        setPackageName(event.getName());
        new NpmPackageMetadataIndexer(true).index(this, event);
    }

    // ---- Repo ----

    @Override
    public String getId() {
        return "npm-local";
    }

    @Override
    public NpmWorkContext getWorkContext() {
        return this;
    }

    @Override
    public Artifact artifact(String path) {
        // Only an exact file path counts; a directory prefix gives null.
        return files.containsKey(path) ? new Item(path) : null;
    }

    @Override
    public Artifact artifact(String path, Multimap<String, ?> properties) {
        return artifact(path);
    }

    @Override
    public Iterable<DirectoryItem> children(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<Artifact> findArtifacts(String path, String name) {
        // name is a glob in which only * is special; for example, *.tgz matches foo-1.0.0.tgz.
        Pattern pattern = glob(name);
        List<Artifact> found = new ArrayList<>();
        for (String file : files.keySet()) {
            String fileName = file.substring(file.lastIndexOf('/') + 1);
            // An empty path searches every file; otherwise only files below path, at any depth,
            // qualify, and the glob is tested against the file name alone.
            if ((path.isEmpty() || file.startsWith(path + "/")) && pattern.matcher(fileName).matches()) {
                found.add(new Item(file));
            }
        }
        return found;
    }

    @Override
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        return find(properties, true);
    }

    @Override
    public Iterable<Artifact> findArtifacts(String props) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties) {
        return find(properties, false);
    }

    /**
     * When all is true, every property must match; otherwise one is enough. A property matches
     * when any stored value matches its value as a glob. An empty property map matches every file
     * when all is true, and no file when it is false.
     */
    private List<Artifact> find(Map<String, String> properties, boolean all) {
        List<Artifact> found = new ArrayList<>();
        for (String file : files.keySet()) {
            Map<String, Set<String>> attrs = attributes.getOrDefault(file, Map.of());
            long matching = properties.entrySet().stream().filter(e -> attrs.getOrDefault(e.getKey(), Set.of())
                    .stream().anyMatch(v -> glob(e.getValue()).matcher(v).matches())).count();
            if (all ? matching == properties.size() : matching > 0) {
                found.add(new Item(file));
            }
        }
        return found;
    }

    private static Pattern glob(String glob) {
        // Quoting keeps every character but * literal: each * closes the quote, adds .*, and
        // reopens it. DOTALL lets * span line breaks.
        return Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q"), Pattern.DOTALL);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends InputStream> T read(String path) {
        byte[] content = files.get(path);
        // This gives null for a missing path. Because of the unchecked cast, a caller asking for a
        // type narrower than ByteArrayInputStream fails at its own call site.
        return content == null ? null : (T) new ByteArrayInputStream(content);
    }

    @Override
    public void write(String path, InputStream content) {
        try {
            files.put(path, IOUtils.toByteArray(content));
            // A rewritten file gets a later time than before; its attributes are left untouched.
            modified.put(path, clock += 60_000);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean delete(String path) {
        boolean deleted = files.remove(path) != null;
        // A path may be a directory: every file below it goes too, and the result is true if
        // anything was removed. Modification times are kept.
        deleted |= files.keySet().removeIf(file -> file.startsWith(path + "/"));
        attributes.keySet().removeIf(file -> file.equals(path) || file.startsWith(path + "/"));
        return deleted;
    }

    @Override
    public Response download(DownloadContext downloadContext) {
        byte[] content = files.get(downloadContext.getPath());
        return content == null ? Response.status(404).build() : Response.ok(content).build();
    }

    @Override
    public Response upload(UploadContext uploadContext) {
        write(uploadContext.getPath(), uploadContext.getContent());
        // Upload attributes are added to those already on the path rather than replacing them.
        uploadContext.getAttributes().forEach((key, value) -> addAttribute(uploadContext.getPath(), key, value));
        return Response.status(201).build();
    }

    @Override
    public boolean copy(String from, String to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean move(String from, String to) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttribute(String path, String name) {
        Set<String> values = getAttributes(path, name);
        // This is the first value in insertion order, or null when there is none.
        return values.isEmpty() ? null : (T) values.iterator().next();
    }

    @Override
    public Map<String, ?> getAttributesByKeys(String path, Set<String> keys) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getAttributes(String path, String name) {
        return attributes.getOrDefault(path, Map.of()).getOrDefault(name, Set.of());
    }

    @Override
    public void setAttribute(String path, String name, Object value) {
        // A null value clears the attribute, since setAttributes removes the name and then adds
        // nothing.
        setAttributes(path, name, value == null ? new Object[0] : new Object[]{value});
    }

    @Override
    public void setAttributes(String path, String name, Object... values) {
        // Every value of the name is replaced; with no values given, the name stays removed.
        attributes.computeIfAbsent(path, p -> new HashMap<>()).remove(name);
        addAttribute(path, name, values);
    }

    @Override
    public void addAttribute(String path, String name, Object... values) {
        for (Object value : values) {
            // Values are kept as their String.valueOf text, so 1 and "1" count as the same value
            // and are stored once.
            attributes.computeIfAbsent(path, p -> new HashMap<>()).computeIfAbsent(name, n -> new LinkedHashSet<>())
                    .add(String.valueOf(value));
        }
    }

    @Override
    public void removeAttribute(String path, String name, Object... values) {
        // For a path or name with no values, the removal works on a throwaway set and changes
        // nothing. Removing every value leaves an empty set, which getAttribute reports as null.
        Set<String> current = attributes.getOrDefault(path, Map.of()).getOrDefault(name, new HashSet<>());
        for (Object value : values) {
            current.remove(String.valueOf(value));
        }
    }

    @Override
    public void setAttributes(String path, Map<String, String> attributesMap) {
        attributesMap.forEach((name, value) -> setAttribute(path, name, value));
    }

    @Override
    public boolean exists(String path) {
        // This is true for a stored file or for any directory prefix of one.
        return files.containsKey(path) || files.keySet().stream().anyMatch(file -> file.startsWith(path + "/"));
    }

    @Override
    public boolean canRead(String path) {
        return !unreadable.contains(path);
    }

    @Override
    public boolean canWrite(String path) {
        return true;
    }

    // ---- NpmWorkContext ----

    @Override
    public void setSystem() {
    }

    @Override
    public void unsetSystem() {
    }

    @Override
    public String getBaseUrl() {
        return "http://127.0.0.1:8081/api/npm";
    }

    @Override
    public ExecutorService getExecutorService() {
        // The executor is created lazily and shared until shutdownThreadPool; its single thread
        // runs tasks one at a time.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    @Override
    public String packageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String value) {
        packageName = value;
    }

    @Override
    public String licenseAttributeKey() {
        return "licenses";
    }

    @Override
    public void shutdownThreadPool() {
        if (executor != null) {
            // shutdownNow interrupts running tasks; clearing the field lets a later
            // getExecutorService start a fresh executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public NpmMetadataCache getMetadataCache() {
        return metadataCache;
    }

    @Override
    public Map<String, NpmVersionTags> getDistTagPropFromArtifact(List<NpmArtifactWrapper> npmArtifacts) {
        // The map is keyed by artifact path; an artifact without any npm.disttag attribute is left
        // out rather than given empty tags.
        Map<String, NpmVersionTags> pathToTags = new HashMap<>();
        for (NpmArtifactWrapper wrapper : npmArtifacts) {
            String path = wrapper.getArtifact().getPath();
            Set<String> tags = getAttributes(path, "npm.disttag");
            if (!tags.isEmpty()) {
                pathToTags.put(path, new NpmVersionTags(new HashSet<>(tags), wrapper.getPackageVersion(), path));
            }
        }
        return pathToTags;
    }

    @Override
    public VersionResolutionStrategy getResolutionStrategy() {
        return VersionResolutionStrategy.SEMVER;
    }

    @Override
    public NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> metadataList) {
        return new LatestSemVerNpmVersionStrategy().getLatestByVersionStrategy(metadataList);
    }

    @Override
    public String getAlternativeDownloadUrl() {
        return alternativeDownloadUrl;
    }

    @Override
    public void setAlternativeDownloadUrl(String alternativeDownloadUrl) {
        this.alternativeDownloadUrl = alternativeDownloadUrl;
    }

    @Override
    public boolean isLoadArtifactsVersions() {
        return loadArtifactsVersions;
    }

    @Override
    public void setLoadArtifactsVersions(boolean loadArtifactsVersions) {
        this.loadArtifactsVersions = loadArtifactsVersions;
    }

    /**
     * A stored file; its package version is its npm.version attribute.
     */
    class Item implements NpmArtifact {
        private final String path;

        Item(String path) {
            this.path = path;
        }

        @Override
        public String getRepoId() {
            return getId();
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        @Override
        public long getLength() {
            // This reads the bytes stored now, so it follows later writes to the same path.
            return files.get(path).length;
        }

        @Override
        public long getLastModified() {
            return modified.get(path);
        }

        @Override
        public String getSha1() {
            return DigestUtils.sha1Hex(files.get(path));
        }

        @Override
        public String getPackageVersion() {
            // This is null until an npm.version attribute is set on the path, and otherwise its
            // first stored value.
            return getAttribute(path, "npm.version");
        }
    }
}
