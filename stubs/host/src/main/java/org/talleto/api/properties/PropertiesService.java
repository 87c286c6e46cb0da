// Stand-in for the server core: reads and writes the properties of stored items.
package org.talleto.api.properties;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public interface PropertiesService {

    /**
     * The properties of the item, empty when it has none.
     */
    Properties getProperties(RepoPath repoPath);

    /**
     * Replaces the properties of the item. With withPermissionCheck the current user needs ANNOTATE on the
     * repository; false is returned when it is missing.
     */
    boolean setProperties(RepoPath repoPath, Properties properties, boolean withPermissionCheck);

    /**
     * Gives the item's property (its key prefixed with "<set name>." when a property set is given) these values in
     * place of those it had, without a permission check.
     */
    boolean addProperty(RepoPath repoPath, @javax.annotation.Nullable org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, String... values);

    /**
     * The values of the property on each item (by id) that has it.
     */
    java.util.Map<Long, java.util.Set<String>> getProperties(java.util.List<Long> itemIds, String propertyKey);

    /**
     * The properties of each file (by id) of the repository whose property has one of the values.
     */
    java.util.Map<Long, Properties> getAllProperties(String repoKey, String propertyKey, java.util.List<String> values);

    /**
     * Removes the property from the item.
     */
    void deleteProperty(RepoPath repoPath, String propertyKey);

    /**
     * The properties of the item.
     */
    default Properties getProperties(org.talleto.fs.ItemInfo itemInfo) {
        return getProperties(itemInfo.getRepoPath());
    }

    /**
     * As addProperty; with withPermissionCheck the current user needs ANNOTATE (false when missing).
     */
    boolean addProperty(RepoPath repoPath, @javax.annotation.Nullable org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, boolean withPermissionCheck, String... values);

    /**
     * addProperty on the item and every item under it.
     */
    void addPropertyRecursively(RepoPath repoPath, @javax.annotation.Nullable org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, boolean withPermissionCheck, String... values);

    /**
     * Each property with its values on the item and every item under it.
     */
    void addPropertyRecursivelyMultiple(RepoPath repoPath,
            @javax.annotation.Nullable org.talleto.descriptor.property.PropertySet propertySet,
            java.util.Map<org.talleto.descriptor.property.Property, java.util.List<String>> propertyMap,
            boolean withPermissionCheck);

    /**
     * Removes the property from the item; with withPermissionCheck the current user needs ANNOTATE (false when
     * missing).
     */
    boolean deleteProperty(RepoPath repoPath, String propertyKey, boolean withPermissionCheck);

    /**
     * deleteProperty on the item and every item under it.
     */
    void deletePropertyRecursively(RepoPath repoPath, String propertyKey, boolean withPermissionCheck);

    /**
     * Gives the file, or each file under the folder, a "sha256" property with the SHA-256 of its content.
     */
    void addPropertySha256RecursivelyMultiple(RepoPath repoPath);

    /**
     * addProperty (no permission check) on the item and every item under it.
     */
    default void addPropertyRecursively(RepoPath repoPath,
            @javax.annotation.Nullable org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, String... values) {
        addPropertyRecursively(repoPath, propertySet, property, false, values);
    }

    /**
     * Gives the property these values in place of those it had.
     */
    default void editProperty(RepoPath repoPath,
            @javax.annotation.Nullable org.talleto.descriptor.property.PropertySet propertySet,
            org.talleto.descriptor.property.Property property, String... values) {
        addProperty(repoPath, propertySet, property, values);
    }

    /**
     * deleteProperty (no permission check) on the item and every item under it.
     */
    default void deletePropertyRecursively(RepoPath repoPath, String propertyKey) {
        deletePropertyRecursively(repoPath, propertyKey, false);
    }

    /**
     * Whether the item has any property.
     */
    default boolean hasProperties(RepoPath repoPath) {
        return !getProperties(repoPath).isEmpty();
    }

    /**
     * Removes all the item's properties; whether it had any.
     */
    default boolean removeProperties(RepoPath repoPath) {
        boolean had = hasProperties(repoPath);
        setProperties(repoPath, new Properties(), false);
        return had;
    }

    /**
     * Gives the item the values of the given properties in place of those it had for their names (a name given only a
     * null value is removed), keeping its other properties; all the properties it has then, or null when they could
     * not be kept.
     */
    default Properties updateProperties(RepoPath repoPath, Properties properties) {
        Properties updated = getProperties(repoPath);
        for (String key : properties.keySet()) {
            updated.removeAll(key);
            properties.get(key).stream().filter(java.util.Objects::nonNull).forEach(value -> updated.put(key, value));
        }
        return setProperties(repoPath, updated, false) ? getProperties(repoPath) : null;
    }
}
