package org.jalrenor.repomd;

import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

/**
 * Basic interface for a repository implementation.
 *
 * Generic interface can be specialized with user-defined context that will be created per each call to work with this
 * repo.
 *
 */
public interface Repo<C extends WorkContext> {

    /**
     * Id, i.e., unique ID of the repository
     */
    String getId();

    /**
     * @return An implementation-specific context perform work with the repo
     */
    C getWorkContext();

    /**
     * @return Artifact corresponding to a given path.
     */
    @Nullable
    Artifact artifact(String path);

    /**
     * Deprecated overload. Like the path-only variant, it may return null.
     */
    @Deprecated
    @Nullable
    Artifact artifact(String path, Multimap<String, ?> properties);

    /**
     * @return Returns child objects of given directory.
     */
    @Nullable
    Iterable<DirectoryItem> children(String path);

    /**
     * @return Returns objects in directory by name pattern.
     */
    Iterable<Artifact> findArtifacts(String path, String name);

    /**
     * @return Returns first object in directory by name pattern with given predicate.
     */
    @Nullable
    default Artifact findFirstArtifact(String path, String name, Predicate<Artifact> predicate) {
        // Matches by name pattern come first. Readability and the caller's predicate are applied
        // only after that.
        Iterable<Artifact> repoBlobs = findArtifacts(path, name);
        // Unreadable paths are dropped before the predicate runs, so the predicate never sees them
        // and an unreadable match is never returned. Every match is filtered and collected, even
        // though only the first is used.
        repoBlobs = StreamSupport.stream(repoBlobs.spliterator(), false)
                .filter(r -> canRead(r.getPath()))
                .filter(predicate)
                .collect(Collectors.toList());
        // Returns null when nothing passes both filters. Otherwise it returns the first survivor
        // in the order findArtifacts produced. Calling iterator() twice is fine because the result
        // is now a List.
        return repoBlobs.iterator().hasNext() ? repoBlobs.iterator().next() : null;
    }

    /**
     * @return Returns objects by given properties.
     */
    Iterable<Artifact> findArtifacts(Map<String, String> properties);

    @Deprecated
    Iterable<Artifact> findArtifacts(String props);

    /**
     * @return Returns objects by given properties as an 'or' filter. It will return an object if any of the properties
     * matches the object.
     */
    Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties);

    /**
     * Read content of a given file.
     */
    <T extends InputStream> T read(String path);

    /**
     * Write data to a given file.
     */
    void write(String path, InputStream content);

    /**
     * Delete the file at a given path. If the path points to a folder, then the folder must be empty.
     */
    boolean delete(String path);

    /**
     * Download file at given path.
     */
    Response download(DownloadContext downloadContext);

    /**
     * Upload file at given path.
     */
    Response upload(UploadContext uploadContext);

    /**
     * Copy file from one path to another (create new artifact).
     */
    boolean copy(String from, String to);

    /**
     * Move file from one path to another (metadata change).
     */
    boolean move(String from, String to);

    /**
     * Get a single attribute.
     */
    <T> T getAttribute(String path, String name);

    /**
     * Get attributes from a given path specifying a sub-set of keys that should be returned.
     *
     * @param path The path from which to fetch attributes
     * @param keys A subset of keys to be returned in the map
     * @return Map of attributes to value that includes entries for keys that were found in the path and also keys
     * that had a default value.
     */
    Map<String, ?> getAttributesByKeys(String path, Set<String> keys);

    /**
     * Get multiple attributes.
     */
    Set<?> getAttributes(String path, String name);

    /**
     * Set an attribute.
     */
    void setAttribute(String path, String name, Object value);

    /**
     * Set multiple attributes.
     */
    void setAttributes(String path, String name, Object... values);

    /**
     * Add an attribute.
     */
    void addAttribute(String path, String name, Object... values);

    /**
     * Remove an attribute or its values.
     */
    void removeAttribute(String path, String name, Object... values);

    /**
     * Set attributes to Artifact item.
     */
    void setAttributes(String path, Map<String, String> attributesMap);

    /**
     * Whether the path exists in the repo.
     */
    boolean exists(String path);

    /**
     * Whether the caller has permissions to read the path.
     */
    boolean canRead(String path);

    /**
     * Whether the caller has permissions to write the path.
     */
    boolean canWrite(String path);

    /**
     * Whether the repo has schema-1 blocking enabled
     */
    default boolean isRepoBlockingSchema1() {
        // Implementations that don't override this never report schema-1 blocking.
        return false;
    }
}
