package org.talleto.addon.replication.core.remote.runnable;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.md.Properties;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.storage.fs.service.ItemMetaInfo;
import org.talleto.storage.fs.service.NodeMetaInfoService;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteReplicationPropertiesRunnable extends BaseRemoteReplicationRunnable {

    private static final Logger log = LoggerFactory.getLogger(RemoteReplicationPropertiesRunnable.class);

    /**
     * Constructs a replication runnable (preparing the properties and context for its use, but not executing it)
     *
     * @param context        Shared context to use with this replication run. The status will be recorded into it, and
     *                       it allows sharing of common objects needed by many replications, such as services. The
     *                       context represents the overall remote replication configuration and target. - Not the
     *                       runnable
     * @param fileListElement File's node serialized data aggregated into list (holds the information needed for
     *                       replication of the node on the remote artifactory)
     * @param repoPathAtCache Local cache path of the item to replicate
     */
    public RemoteReplicationPropertiesRunnable(ReplicationContext<RemoteReplicationSettings> context,
            FileListElement fileListElement, RepoPath repoPathAtCache) {

        super(context, fileListElement, repoPathAtCache);
    }

    /**
     * Perform the replication that was configured in the constructor. When this method is called, the replication
     * begins.
     */
    @Override
    public void run() {

        // Authenticate as system
        context.artifactoryContext.getSecurityService().authenticateAsSystem();

        try {
            handleItemProperties();
        } catch (IOException e) {
            context.statusHolder.error(
                    "Error occurred while performing remote properties replication of '" + repoPathAtCache + "': " +
                            e.getMessage(), e, log);

        } finally {
            // Clear the security context, so that the thread keeps no system identity
            context.artifactoryContext.getSecurityService().nullifyContext();
        }
    }


    /**
     * Check that the received file has been updated, based on the last modified times. And if it's the case calling
     * to handle the properties at the local repository
     */
    private void handleItemProperties() throws IOException {

        // Get the required spring beans
        InternalRepositoryService repoService =
                context.artifactoryContext.beanForType(InternalRepositoryService.class);
        PropertiesService propertiesService =
                context.artifactoryContext.beanForType(PropertiesService.class);

        long localPropsLastModified = 0;

        // check if the properties exist
        boolean localPropsExist = propertiesService.hasProperties(repoPathAtCache);

        if (localPropsExist) {
            // compare the properties modified date with remote
            context.statusHolder.debug("The properties of '" + repoPathAtCache + "' already exist: " +
                    "comparing last modified times with the remote copy.", log);
            NodeMetaInfoService nodeMetaInfoService =
                    context.artifactoryContext.beanForType(NodeMetaInfoService.class);
            ItemMetaInfo nodeMetaInfo = nodeMetaInfoService.getNodeMetaInfo(repoPathAtCache);
            if (nodeMetaInfo != null && !repoPathAtCache.isRoot()) {
                localPropsLastModified = nodeMetaInfo.getPropsModified();
            }
        }

        Map<String, String> mdTimestamps = fileListElement.getMdTimestamps();
        if (mdTimestamps != null && mdTimestamps.containsKey("properties")) {
            long remotePropsLastModified = RestUtils.fromIsoDateString(mdTimestamps
                    .get("properties"));
            if ((!localPropsExist || ReplicationAddon.Overwrite.force.equals(context.settings.getOverwrite()))
                    && remotePropsLastModified > localPropsLastModified) {

                context.statusHolder.debug("The remote properties of '" + repoPathAtCache +
                        "' are updated: downloading.", log);

                HttpRepo httpRepo = (HttpRepo)
                        repoService.remoteRepositoryByKey(context.settings.getRepoPath().getRepoKey());


                String requestUrl = buildPropertiesRestApiUrl(httpRepo);
                requestUrl = HttpUtils.encodeQuery(requestUrl);
                HttpGet getMethod = new HttpGet(requestUrl);

                getMethod.addHeader("Accept", "application/xml");
                try (CloseableHttpResponse response = httpRepo.executeMethod(getMethod)) {
                    // check the response status
                    boolean statusIsOk = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                    boolean statusIsNotFound = response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND;

                    if (statusIsOk) {
                        // download the item properties to the local repository
                        handleFoundProperties(response);
                    } else if (statusIsNotFound) {
                        context.statusHolder.debug(
                                "Could not find properties for the item '" + repoPathAtCache + "'.", log);
                        removeItemProperties();
                    } else {
                        context.statusHolder.error(
                                "Error while downloading properties for the item '" + repoPathAtCache + "': " +
                                        response.getStatusLine().getReasonPhrase(), log);
                    }
                }
            }
        } else {
            // No remote properties timestamp: remove the local properties if deleting existing items is enabled
            if (localPropsExist && context.settings.isDeleteExisting() && !repoPathAtCache.isRoot()) {
                removeItemProperties();
            }
        }
    }

    private String buildPropertiesRestApiUrl(HttpRepo httpRepo) {
        String remoteRepo = PathUtils.getLastPathElement(httpRepo.getUrl());
        return context.target.instanceUrl + "/api/storage/" + remoteRepo + "/" + repoPathAtCache.getPath() +
                "?propertiesXml";
    }

    /**
     * Remove the properties from the node at the local repository
     */
    private void removeItemProperties() {

        // get properties service
        PropertiesService propertiesService =
                context.artifactoryContext.beanForType(PropertiesService.class);

        Properties existingProperties = propertiesService.getProperties(repoPathAtCache);

        boolean containsReplicationProperties = propertiesContainReplicationInfo(existingProperties);


        if (containsReplicationProperties) {
            context.statusHolder.debug("Filtering the properties of '" + repoPathAtCache.getId()
                    + "' instead of removing: contain internal replication info", log);
            existingProperties = ReplicationUtils.filterRootRepoProperties(existingProperties);
            propertiesService.setProperties(repoPathAtCache, existingProperties, true);
            context.counter.incrementPropertiesChange();
            return;
        }

        boolean metadataRemoved = propertiesService.removeProperties(repoPathAtCache);
        if (metadataRemoved) {
            context.counter.incrementPropertiesChange();
            context.statusHolder.status(
                    "Removing the properties of '" + repoPathAtCache.getId() + "'.", log);
        } else {
            context.statusHolder.error(
                    "Unable to remove the properties of '" + repoPathAtCache.getId() + "'.", log);
        }
    }


    /**
     * Handle the processing and storing of downloaded properties at the local repository
     *
     * @param response The response from the remote replication, from which to get and handle the properties
     */
    private void handleFoundProperties(HttpResponse response) throws IOException {

        // get properties service
        PropertiesService propertiesService =
                context.artifactoryContext.beanForType(PropertiesService.class);

        InputStream responseStream = null;
        try {

            responseStream = HttpUtils.getResponseBody(response);
            if (responseStream != null) {
                XStream xStream = InfoFactoryHolder.get().getFileSystemXStream();
                Properties remoteProperties = (Properties) xStream.fromXML(responseStream);
                Properties existingProperties = propertiesService.getProperties(repoPathAtCache);

                boolean metadataAdded;
                if (repoPathAtCache.isRoot() || propertiesContainReplicationInfo(remoteProperties)) {
                    // For the root repository, or when the remote properties carry internal replication info,
                    // set only the non-internal replication properties
                    for (String remotePropertyKey : remoteProperties.keys()) {
                        if (!StringUtils.startsWith(remotePropertyKey, "artifactory.replication.")) {
                            existingProperties.removeAll(remotePropertyKey);
                            existingProperties
                                    .putAll(remotePropertyKey, remoteProperties.get(remotePropertyKey));
                        }
                    }

                    metadataAdded = propertiesService.setProperties(repoPathAtCache, existingProperties, false);
                } else {
                    // set properties on the local repository (override = false)
                    metadataAdded = propertiesService.setProperties(repoPathAtCache, remoteProperties, false);
                }
                if (metadataAdded) {
                    context.counter.incrementPropertiesChange();
                    context.statusHolder.status("Downloaded properties for " + repoPathAtCache,
                            response.getStatusLine().getStatusCode(), log);
                } else {
                    context.statusHolder.error("Unable to set properties for " + repoPathAtCache, log);
                }
            } else {
                context.statusHolder
                        .warn("Successfully downloaded properties for '" + repoPathAtCache +
                                "' but not content was found.", log);
            }
        } finally {
            IOUtils.closeQuietly(responseStream);
        }
    }

    private boolean propertiesContainReplicationInfo(Properties existingProperties) {
        return existingProperties.keys().stream()
                .anyMatch(property -> StringUtils.isNotBlank(property) &&
                        StringUtils.startsWith(property, "artifactory.replication."));
    }

}
