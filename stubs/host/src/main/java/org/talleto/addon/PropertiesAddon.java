// Stand-in for the server core: the properties add-on as the parts call it; PropertiesAddonDefault answers without a
// licence.
package org.talleto.addon;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.jalrenor.common.StringList;
import javax.annotation.Nullable;

import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.request.InternalRequestContext;
import org.talleto.util.KeyValueList;

public interface PropertiesAddon extends Addon {

    /**
     * Sets the property's values on the item; whether it was set.
     */
    boolean addProperty(RepoPath repoPath, @Nullable PropertySet propertySet, Property property, String... values);

    void deleteProperty(RepoPath repoPath, String property);

    Properties getProperties(RepoPath repoPath);

    Properties getProperties(ItemInfo itemInfo);

    void setProperties(RepoPath repoPath, Properties properties);

    /**
     * The storage REST call that deletes properties of a path ("repoKey/path"), recursively when "1"/"true".
     */
    Response deletePathProperties(String path, String recursive, StringList properties);

    /**
     * The storage REST call that sets properties of a path; atomic "true" writes them one property at a time.
     */
    Response savePathProperties(String path, String recursive, KeyValueList properties, String atomic);

    Response savePathProperties(String path, String recursive, Map<Property, List<String>> properties, String atomic);

    /**
     * The metadata REST call: deletions, then modifications, then additions.
     */
    Response patchProperties(RepoPath repoPath, String recursiveProperties, List<String> toBeDeleted,
            Map<Property, List<String>> toBeAdded, Map<Property, List<String>> toBeModified);

    /**
     * The maven-metadata.xml of a request with properties, made of the POMs whose properties match them.
     */
    RepoResource assembleDynamicMetadata(InternalRequestContext context, RepoPath metadataRepoPath);

    /**
     * Refreshes a smart remote's cached file's properties from the server it caches.
     */
    void updateRemoteProperties(Repo repo, RepoPath repoPath);
}
