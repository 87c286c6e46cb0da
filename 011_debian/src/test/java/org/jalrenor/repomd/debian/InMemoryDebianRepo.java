/*
 * Stands in for one Debian repository, its work context and its attribute provider, all as a
 * single object. Contents live in a map sorted by path, and attributes in a separate per-path map.
 * put stores a package together with its deb.distribution, deb.component and deb.architecture
 * attributes, and findArtifacts by properties matches on those, with "all" matching any
 * architecture. The work context turns on Depends validation only, signs with whatever key the
 * test sets, and asks for gzip and bzip2 copies of Packages. Operations the indexers are not
 * expected to call throw UnsupportedOperationException.
 */
package org.jalrenor.repomd.debian;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import com.google.common.collect.Multimap;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

/**
 * A Debian repository in memory, finding packages by their deb.* attributes as the server's adapter does.
 */
class InMemoryDebianRepo implements Repo<DebianRepoWorkContext>, DebianRepoWorkContext, DebianArtifactAttributesProvider {

    /**
     * Sorted by path, so findArtifacts by name returns matches in path order.
     */
    final Map<String, byte[]> files = new TreeMap<>();
    /**
     * Kept apart from files: removing content leaves the attributes behind, so lookups also check
     * files.
     */
    final Map<String, Map<String, Object>> attributes = new HashMap<>();
    /**
     * getSigningPrivateKey returns this field unchanged, so it stays null unless a test sets it.
     */
    String privateKey;
    String passphrase;

    /**
     * Replaces the content and the three coordinates, including nulls, and keeps any other
     * attributes already on the path, such as deb.name.
     */
    void put(String path, byte[] content, String distribution, String component, String architecture) {
        files.put(path, content);
        Map<String, Object> attrs = attributes.computeIfAbsent(path, p -> new HashMap<>());
        attrs.put("deb.distribution", distribution);
        attrs.put("deb.component", component);
        attrs.put("deb.architecture", architecture);
    }

    String text(String path) {
        // Throws NullPointerException when nothing is stored at the path.
        return new String(files.get(path), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Hashes are computed from the content captured at creation on every call, and the
     * last-modified time is always 0.
     */
    private Artifact artifactOf(String path) {
        byte[] content = files.get(path);
        return new Artifact() {
            public String getRepoId() { return getId(); }
            public String getPath() { return path; }
            public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
            public long getLength() { return content.length; }
            public long getLastModified() { return 0; }
            public String getSha1() { return DigestUtils.sha1Hex(content); }
            public String getMd5() { return DigestUtils.md5Hex(content); }
            public String getSha256() { return DigestUtils.sha256Hex(content); }
        };
    }

    // Repo

    public String getId() { return "deb-local"; }
    public DebianRepoWorkContext getWorkContext() { return this; }
    /**
     * Returns null for a path with no content.
     */
    public Artifact artifact(String path) { return files.containsKey(path) ? artifactOf(path) : null; }
    public Artifact artifact(String path, Multimap<String, ?> properties) { return artifact(path); }
    public Iterable<DirectoryItem> children(String path) { throw new UnsupportedOperationException(); }

    public Iterable<Artifact> findArtifacts(String path, String name) {
        // Glob to regex: dots are escaped and each * becomes .*; for example, "Packages*" matches
        // Packages and Packages.gz. The match is on the last path segment only, and path is a
        // plain prefix.
        Pattern glob = Pattern.compile(name.replace(".", "\\.").replace("*", ".*"));
        List<Artifact> found = new ArrayList<>();
        files.keySet().stream().filter(p -> p.startsWith(path))
                .filter(p -> glob.matcher(p.substring(p.lastIndexOf('/') + 1)).matches())
                .forEach(p -> found.add(artifactOf(p)));
        return found;
    }

    /**
     * properties must hold all three deb.* keys, or the equals calls throw NullPointerException.
     */
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        List<Artifact> found = new ArrayList<>();
        attributes.forEach((path, attrs) -> {
            Object arch = attrs.get("deb.architecture");
            if (files.containsKey(path) && properties.get("deb.distribution").equals(attrs.get("deb.distribution"))
                    && properties.get("deb.component").equals(attrs.get("deb.component"))
                    && (properties.get("deb.architecture").equals(arch) || "all".equals(arch))) {
                found.add(artifactOf(path));
            }
        });
        return found;
    }

    public Iterable<Artifact> findArtifacts(String props) { throw new UnsupportedOperationException(); }
    public Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties) { throw new UnsupportedOperationException(); }

    @SuppressWarnings("unchecked")
    public <T extends InputStream> T read(String path) { return (T) new ByteArrayInputStream(files.get(path)); }

    public void write(String path, InputStream content) {
        try {
            // The whole stream is read in and replaces any earlier content at the path.
            files.put(path, IOUtils.toByteArray(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean delete(String path) { return files.remove(path) != null; }
    public Response download(DownloadContext downloadContext) { throw new UnsupportedOperationException(); }
    public Response upload(UploadContext uploadContext) { throw new UnsupportedOperationException(); }
    /**
     * copy and move overwrite the target and leave attributes on the source path.
     */
    public boolean copy(String from, String to) { files.put(to, files.get(from)); return true; }
    public boolean move(String from, String to) { files.put(to, files.remove(from)); return true; }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String path, String name) {
        // A missing path or attribute gives null.
        return (T) attributes.getOrDefault(path, Collections.emptyMap()).get(name);
    }

    public Map<String, ?> getAttributesByKeys(String path, Set<String> keys) { throw new UnsupportedOperationException(); }
    public Set<?> getAttributes(String path, String name) { throw new UnsupportedOperationException(); }
    public void setAttribute(String path, String name, Object value) {
        attributes.computeIfAbsent(path, p -> new HashMap<>()).put(name, value);
    }
    /**
     * All values are stored as one List under the single name.
     */
    public void setAttributes(String path, String name, Object... values) { setAttribute(path, name, Arrays.asList(values)); }
    public void addAttribute(String path, String name, Object... values) { throw new UnsupportedOperationException(); }
    public void removeAttribute(String path, String name, Object... values) { throw new UnsupportedOperationException(); }
    public void setAttributes(String path, Map<String, String> attributesMap) { attributesMap.forEach((k, v) -> setAttribute(path, k, v)); }
    public boolean exists(String path) { return files.containsKey(path); }
    public boolean canRead(String path) { return true; }
    public boolean canWrite(String path) { return true; }

    // DebianRepoWorkContext

    public void setSystem() { }
    public void unsetSystem() { }
    public String getSigningPrivateKey() { return privateKey; }
    public String getSigningPassword() { return passphrase; }
    public void setSigningPassword(String password) { this.passphrase = password; }
    public String getRepoId() { return getId(); }
    public boolean shouldRunValidations() { return true; }
    /**
     * Only Depends validation is on, so the bad Depends entry in the tests is rejected and other
     * checks never run.
     */
    public boolean dependsFieldValidationEnabled() { return true; }
    public boolean emptyDependsFieldValidationEnabled() { return false; }
    public boolean mandatoryFieldsValidationEnabled() { return false; }
    public boolean providesFieldValidationEnabled() { return false; }
    public boolean descriptionMd5FieldValidationEnabled() { return false; }
    public boolean statusFieldValidationEnabled() { return false; }
    public boolean shouldCacheExtraAttributes() { return true; }
    public String getTempPathPrefix() { return "_temp-1_"; }
    public Path getTempDirectory() { throw new UnsupportedOperationException(); }
    /**
     * A new map on each call, so nothing put into it is kept.
     */
    public Map<String, Object> getContextMap() { return new HashMap<>(); }
    public String getContextPath() { return null; }
    public Repo getRepo() { return this; }
    public String getSubject() { return "test"; }
    public DebianArtifactAttributesProvider getArtifactAttributesProvider() { return this; }
    /**
     * Compressed Packages copies are written in this order: gzip, then bzip2.
     */
    public List<DebianArchiveFormat> getPackagesArchiveFormats() { return Arrays.asList(DebianArchiveFormat.GZIP, DebianArchiveFormat.BZ2); }
    public String getOrigin() { return "Talleto"; }
    public String getLabel() { return "Talleto"; }
    public Set<String> getForcedArchitectures() { return org.jalrenor.repomd.debian.util.DebianAutomaticConstants.DEFAULT_FORCED_ARCHITECTURES; }
    public boolean shouldAppendMd5ToPackagesFile() { return true; }
    /**
     * No by-hash index copies, and no history cycles are kept.
     */
    public boolean isUseAcquireByHash() { return false; }
    public int getPackagesByHashHistoryCyclesToKeep() { return 0; }

    // DebianArtifactAttributesProvider

    public String getMd5(Artifact artifact) { return artifact.getMd5(); }
    /**
     * Coordinates never come from here, so lookups rely on the deb.* attributes named below.
     */
    public DebianArtifactDistributionCoordinates getDebDistributionCoordinates(Artifact artifact) {
        return DebianArtifactDistributionCoordinates.NOT_FOUND;
    }
    public String getDistributionAttributeName() { return "deb.distribution"; }
    public String getComponentAttributeName() { return "deb.component"; }
    public String getArchitectureAttributeName() { return "deb.architecture"; }
    /**
     * Only the package name is recorded, as deb.name.
     */
    public void writeArtifactAttributes(Artifact artifact, DpkgMetadata metadata) {
        setAttribute(artifact.getPath(), "deb.name", metadata.packageName);
    }
}
