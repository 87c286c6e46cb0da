/*
 * Replicates a batch of files and folders from an HA peer into a local repository in three phases.
 * Elements are collected through the constructor and addEntry, and then run() authenticates as the
 * system user. A first transaction compares each element's local timestamps with the peer's list
 * entry and sets flags recording what differs. Remote info and properties are then fetched over
 * HTTP only for what differs. A second transaction writes metadata, properties, stats and binaries
 * into the local VFS. The per-element flags (sameItemInfo, sameProps, filteredResource) set in the
 * first phase decide what the later phases fetch and write, and an error on one element is
 * reported to the status holder without stopping the others.
 */
package org.talleto.ha.replication;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.api.rest.artifact.ItemProperties;
import org.talleto.api.rest.artifact.RestFileInfo;
import org.talleto.api.rest.artifact.RestFolderInfo;
import org.talleto.api.search.ArchiveIndexer;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.md.MetadataDefinition;
import org.talleto.md.MetadataDefinitionService;
import org.talleto.md.Properties;
import org.talleto.mime.MavenNaming;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.storage.db.DbService;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.MutableVfsFolder;
import org.talleto.storage.fs.service.FileService;
import org.talleto.storage.fs.service.ItemMetaInfo;
import org.talleto.storage.fs.service.NodeMetaInfoService;
import org.talleto.version.ArtifactoryVersionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance handles one batch. It is filled with addEntry until needsSubmit() reports it is
 * full, and then run() is called once.
 */
public class HaReplicationRunnable implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(HaReplicationRunnable.class);

    /**
     * Property key whose values mark an item as filtered. Any value that parses as true makes it
     * filtered, and filtered files are never downloaded.
     */
    public static final String FILTERED_KEY = "artifactory.filtered";

    private final ReplicationContext<RemoteReplicationSettings> context;
    /**
     * Keeps the order in which entries were added, and all three phases of run() walk it in that
     * order. Maven metadata files are never added.
     */
    private final List<ItemElement> elementList = Lists.newArrayList();
    private final LocalRepo localRepo;
    private final ArchiveIndexer archiveIndexer;

    /**
     * The constructor adds the first entry itself. localRepo is resolved from that first path's
     * repo key and is used for every element added later.
     */
    public HaReplicationRunnable(ReplicationContext<RemoteReplicationSettings> context,
            FileListElement elementList, RepoPath localRepoPath) {
        this.context = context;
        addEntry(elementList, localRepoPath);
        InternalRepositoryService repoService = (InternalRepositoryService)
                context.artifactoryContext.getRepositoryService();
        localRepo = repoService.localOrCachedRepositoryByKey(localRepoPath.getRepoKey());
        archiveIndexer = context.artifactoryContext.beanForType(ArchiveIndexer.class);
    }

    /**
     * Folders become FolderElement. Files on peers older than 3.0.0 become FileElementOldV2, which
     * also pulls stats XML, and files on newer peers become FileElement.
     */
    void addEntry(FileListElement fileListElement, RepoPath localRepoPath) {
        ItemElement itemElement;
        if (fileListElement.isFolder()) {
            itemElement = new FolderElement(localRepoPath, fileListElement);
        } else {
            // Returning here leaves the batch unchanged. If this was the constructor's entry, the
            // list stays empty and run() only warns.
            if (MavenNaming.isMavenMetadata(localRepoPath.getPath())) {
                // skip maven-metadata.xml
                return;
            }
            if (context.target.version.before(ArtifactoryVersionProvider.v300.get())) {
                itemElement = new FileElementOldV2(localRepoPath, fileListElement);
            } else {
                itemElement = new FileElement(localRepoPath, fileListElement);
            }
        }
        elementList.add(itemElement);
    }

    /**
     * Batch threshold for the caller. For example, after the 100th element that was actually
     * added, this returns true; skipped maven-metadata entries do not count toward it.
     */
    boolean needsSubmit() {
        return elementList.size() >= 100;
    }

    @Override
    public void run() {
        if (elementList.isEmpty()) {
            context.statusHolder.warn("Replication runner had nothing to do for repo " +
                    context.settings.getRepoPath(), log);
            return;
        }

        InternalArtifactoryContext artifactoryContext = context.artifactoryContext;
        // The whole run executes as the system user. The finally block clears the security context
        // even if a transaction or remote call throws.
        artifactoryContext.getSecurityService().authenticateAsSystem();
        try {
            final FileService fileService = artifactoryContext.beanForType(FileService.class);
            final PropertiesService propertiesService = artifactoryContext.beanForType(PropertiesService.class);
            final NodeMetaInfoService metaInfoService = artifactoryContext.beanForType(NodeMetaInfoService.class);
            DbService dbService = artifactoryContext.beanForType(DbService.class);
            // This phase only reads local state and sets flags on each element, so that the remote
            // fetches below can be limited to what differs.
            dbService.invokeInTransaction("HA.checkLocalAndRemoteTimestamps",
                    new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // First collect information locally
                            checkLocalAndRemoteTimestamps(fileService, metaInfoService, propertiesService);
                            return null;
                        }
                    }
            );

            // This cast requires the context's settings to be an HaReplicationSettings.
            HaConnectionDetails conn = ((HaReplicationSettings) context.settings).getConnectionDetails();

            // Then populate info (will fetch remote info if timestamp differs)
            for (ItemElement itemElement : elementList) {
                itemElement.populateRemoteFileInfo(conn);
            }

            // Then act on all of them (also on timestamp)
            dbService.invokeInTransaction("HA.createEntries",
                    new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            for (ItemElement itemElement : elementList) {
                                handleItem(itemElement);
                            }
                            return null;
                        }
                    }
            );
        } finally {
            artifactoryContext.getSecurityService().nullifyContext();
        }
    }

    /**
     * When an element throws, its flags keep their false defaults. The element is then treated as
     * changed, and its info and properties are fetched and rewritten in full.
     */
    private void checkLocalAndRemoteTimestamps(FileService fileService, NodeMetaInfoService metaInfoService,
            PropertiesService propertiesService) {
        for (ItemElement itemElement : elementList) {
            try {
                itemElement.checkLocalAndRemoteTimestamps(fileService, metaInfoService, propertiesService);
            } catch (Exception e) {
                // Do not crush all others if one goes wrong
                context.statusHolder.error("Could not evaluate timestamps for " + itemElement.localRepoPath, e, log);
            }
        }
    }

    /**
     * Dispatches on the peer's folder flag. Every non-folder is cast to FileElement, which also
     * covers FileElementOldV2.
     */
    private void handleItem(ItemElement itemElement) {
        try {
            if (itemElement.fileListElement.isFolder()) {
                handleFolder((FolderElement) itemElement);
            } else {
                handleFile((FileElement) itemElement);
            }
        } catch (Exception e) {
            context.statusHolder.error("Error occurred while performing HA file replication of '" +
                    itemElement.localRepoPath + "': " +
                    e.getMessage(), e, log);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleFolder(FolderElement folderElement) throws Exception {

        RepoPath repoPath = folderElement.localRepoPath;
        // Nothing is written when both the item info and the properties matched the local copy.
        if (folderElement.sameItemInfo && folderElement.sameProps) {
            context.statusHolder.debug("Folder '" + repoPath + "' is identical to local version", log);
            return;
        }

        FileListElement element = folderElement.fileListElement;
        RestFolderInfo restFolderInfo = folderElement.remoteFolderInfo;

        context.statusHolder.debug("Updating folder '" + repoPath + "' for " +
                (!folderElement.sameItemInfo ? "info" : " ") +
                (!folderElement.sameProps ? "properties" : ""), log);

        // Creates the folder when it is missing locally. A folder that did not exist locally has
        // both flags false, so both info and properties are written.
        MutableVfsFolder mutableVfsFolder = localRepo.createOrGetFolder(repoPath);
        if (!folderElement.sameItemInfo) {
            // A failed info fetch is only logged, and the properties below are still applied and
            // the folder is still saved.
            if (restFolderInfo == null) {
                context.statusHolder.error("Error fetching folder info of '" + element.getUri() + "'", log);
            } else {
                mutableVfsFolder.setCreated(RestUtils.fromIsoDateString(restFolderInfo.created));
                mutableVfsFolder.setCreatedBy(restFolderInfo.createdBy);
                mutableVfsFolder.setModified(RestUtils.fromIsoDateString(restFolderInfo.lastModified));
                mutableVfsFolder.setModifiedBy(restFolderInfo.modifiedBy);
                mutableVfsFolder.setUpdated(RestUtils.fromIsoDateString(restFolderInfo.lastUpdated));
            }
        }

        // When the remote item has no properties, the local properties are left as they are, not
        // cleared.
        if (!folderElement.sameProps &&
                folderElement.itemProperties != null &&
                !folderElement.itemProperties.properties.isEmpty()) {
            PropertiesImpl properties = new PropertiesImpl();
            // Multi-valued properties are flattened into one put per value. For example, key a
            // with values [1, 2] produces put(a, 1) and put(a, 2).
            for (Map.Entry<String, String[]> stringEntry : folderElement.itemProperties.properties.entrySet()) {
                for (String val : stringEntry.getValue()) {
                    properties.put(stringEntry.getKey(), val);
                }
            }
            mutableVfsFolder.setProperties(properties);
        }

        mutableVfsFolder.save();
    }

    private void handleFile(FileElement fileElement) throws Exception {
        RepoPath repoPath = fileElement.localRepoPath;
        // Stats XML is only ever set by FileElementOldV2. A file whose info and properties both
        // match is still updated when its stats were fetched.
        if (fileElement.sameItemInfo && fileElement.sameProps && fileElement.statsInfoXml == null) {
            context.statusHolder.debug("File '" + repoPath + "' is identical to local version", log);
            return;
        }

        FileListElement element = fileElement.fileListElement;
        RestFileInfo remoteFileInfo = fileElement.remoteFileInfo;

        context.statusHolder.debug("Updating file '" + repoPath + "' for " +
                (!fileElement.sameItemInfo ? "info" : " ") +
                (!fileElement.sameProps ? "properties" : " ") +
                (fileElement.statsInfoXml != null ? "statistics" : ""), log);

        final MutableVfsFile mutableVfsFile = localRepo.createOrGetFile(repoPath);
        // Starts as true so that no download happens when the item info is unchanged or the remote
        // info could not be fetched. Only the tryUsingExistingBinary result can turn it false.
        boolean checksumDeployed = true;
        if (!fileElement.sameItemInfo) {
            if (remoteFileInfo == null) {
                context.statusHolder.error("Error fetching file info of '" + element.getUri() + "'", log);
            } else {

                mutableVfsFile.setCreated(RestUtils.fromIsoDateString(remoteFileInfo.created));
                mutableVfsFile.setCreatedBy(remoteFileInfo.createdBy);
                mutableVfsFile.setModified(RestUtils.fromIsoDateString(remoteFileInfo.lastModified));
                mutableVfsFile.setModifiedBy(remoteFileInfo.modifiedBy);
                mutableVfsFile.setUpdated(RestUtils.fromIsoDateString(remoteFileInfo.lastUpdated));

                // Original checksums are the ones the client sent when it deployed the file. They
                // are copied only when the peer returned them.
                RestFileInfo.Checksums originalChecksums = remoteFileInfo.originalChecksums;
                if (originalChecksums != null) {
                    //noinspection ConstantConditions
                    mutableVfsFile.setClientSha1(originalChecksums.sha1);
                    mutableVfsFile.setClientSha2(originalChecksums.sha256);
                    mutableVfsFile.setClientMd5(originalChecksums.md5);
                }

                // Reuses a binary already stored locally with these checksums. False means the
                // content must be downloaded.
                checksumDeployed = mutableVfsFile.tryUsingExistingBinary(
                        remoteFileInfo.checksums.sha1,
                        remoteFileInfo.checksums.sha256,
                        remoteFileInfo.checksums.md5,
                        remoteFileInfo.size);
                if (checksumDeployed) {
                    context.statusHolder.debug(repoPath +
                            " deployed using checksum " + remoteFileInfo.checksums.sha1, log);
                }
            }
        }

        if (!fileElement.sameProps
                && fileElement.itemProperties != null
                && !fileElement.itemProperties.properties.isEmpty()) {
            PropertiesImpl properties = new PropertiesImpl();
            for (Map.Entry<String, String[]> stringEntry : fileElement.itemProperties.properties.entrySet()) {
                for (String val : stringEntry.getValue()) {
                    properties.put(stringEntry.getKey(), val);
                }
            }
            mutableVfsFile.setProperties(properties);
        }

        // The stats XML is parsed with the provider of the artifactory.stats metadata definition
        // and stored on the file as StatsInfo.
        if (fileElement.statsInfoXml != null) {
            MetadataDefinitionService metadataDefinitionService =
                    context.artifactoryContext.beanForType(MetadataDefinitionService.class);
            MetadataDefinition metadataDefinition =
                    metadataDefinitionService.getMetadataDefinition("artifactory.stats", false);
            StatsInfo statsInfo = (StatsInfo)
                    metadataDefinition.getXmlProvider().fromXml(fileElement.statsInfoXml);
            mutableVfsFile.setStats(statsInfo);
        }

        // A download is needed only when the item info changed and no local binary matched the
        // remote checksums. Filtered files and Maven index files are marked as errors instead, and
        // returning here skips save and archive indexing.
        if (!fileElement.sameItemInfo && !checksumDeployed) {
            if (fileElement.filteredResource) {
                context.statusHolder.error("File " + repoPath + " is filtered and has a non existing checksum '"
                        + remoteFileInfo.checksums.sha1 + "'. Cannot download file!", log);
                mutableVfsFile.markError();
                return;
            } else if (MavenNaming.isIndex(repoPath.getPath())) {
                // Unlike the filtered case, a Maven index is reported through status, not as an
                // error.
                context.statusHolder.status("File " + repoPath + " is maven index and has a non existing checksum '"
                        + remoteFileInfo.checksums.sha1 + "'. Cannot download file!", log);
                mutableVfsFile.markError();
                return;
            }
            context.statusHolder.debug("File " + repoPath + " has a non existing checksum '"
                    + remoteFileInfo.checksums.sha1 + "' downloading file", log);
            HaConnectionDetails conn = ((HaReplicationSettings) context.settings).getConnectionDetails();
            // if we need to manually download it
            conn.callGetRemoteUri(conn.url + repoPath.getRepoKey() + "/" + repoPath.getPath(), null, false,
                    new HaConnectionDetails.OnSuccess() {
                        @Override
                        public void doOnSuccess(CloseableHttpResponse response) throws Exception {
                            mutableVfsFile.fillBinaryData(
                                    response.getEntity().getContent());
                        }
                    }
            );
        }

        // The file is saved before it is marked for archive indexing, so the indexer sees the
        // stored content.
        mutableVfsFile.save();

        // Mark repo path for reindexing of archive
        archiveIndexer.markArchiveForIndexing(repoPath);
    }

    /**
     * Returns true if any value under FILTERED_KEY parses as true, case-insensitively by
     * Boolean.valueOf. For example, values {false, TRUE} give true. Null properties, a missing key
     * or no true value give false.
     */
    public static boolean isFilteredResource(Properties properties) {
        if (properties != null) {
            Set<String> values = properties.get(FILTERED_KEY);
            if (values != null) {
                for (String value : values) {
                    if (Boolean.valueOf(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule as the Properties overload, applied to the raw key-to-values map returned by the
     * peer's REST API.
     */
    public static boolean isFilteredResource(Map<String, String[]> properties) {
        if (properties != null) {
            String[] values = properties.get(FILTERED_KEY);
            if (values != null) {
                for (String value : values) {
                    if (Boolean.valueOf(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Holds one entry and the comparison flags set for it. Every flag defaults to false, meaning
     * differs or not filtered, so any check that is skipped or fails leads to a full refetch and
     * rewrite.
     */
    static abstract class ItemElement {
        final RepoPath localRepoPath;
        final FileListElement fileListElement;
        ItemProperties itemProperties = null;
        public boolean sameItemInfo = false;
        public boolean sameProps = false;
        public boolean filteredResource = false;

        protected ItemElement(RepoPath localRepoPath, FileListElement fileListElement) {
            this.localRepoPath = localRepoPath;
            this.fileListElement = fileListElement;
        }

        abstract void populateRemoteFileInfo(HaConnectionDetails conn);

        /**
         * Leaves every flag false when the item does not exist locally. When the peer sends no
         * properties timestamp, the properties are treated as the same and the filtered flag is
         * read from the local properties.
         */
        void checkLocalAndRemoteTimestamps(FileService fileService, NodeMetaInfoService metaInfoService,
                PropertiesService propertiesService) {
            if (!fileService.exists(localRepoPath)) {
                // No timestamp local - just return
                return;
            }
            Map<String, String> mdTimestamps = fileListElement.getMdTimestamps();
            if (mdTimestamps == null || !mdTimestamps.containsKey("properties")) {
                // Peer doesn't support it or no properties
                this.sameProps = true;
                this.filteredResource = isFilteredResource(
                        propertiesService.getProperties(localRepoPath));
            }

            ItemInfo itemInfo = fileService.loadItem(localRepoPath);
            // Item info counts as the same only on an exact match between the local last-modified
            // time and the peer's ISO timestamp after parsing. The properties timestamp is
            // compared only when this matches.
            if (itemInfo.getLastModified() == RestUtils.fromIsoDateString(fileListElement.getLastModified())) {
                this.sameItemInfo = true;
                if (!this.sameProps && mdTimestamps != null) {
                    // check by properties timestamps
                    ItemMetaInfo nodeMetaInfo = metaInfoService.getNodeMetaInfo(localRepoPath);
                    String remotePropsTimeStamp = mdTimestamps.get("properties");
                    // A missing local meta info record leaves sameProps false, so the properties
                    // are fetched from the peer.
                    if ((nodeMetaInfo != null) && (nodeMetaInfo.getPropsModified() ==
                            RestUtils.fromIsoDateString(remotePropsTimeStamp))) {
                        // Properties are the same as well
                        this.sameProps = true;
                        this.filteredResource = isFilteredResource(
                                propertiesService.getProperties(localRepoPath));
                    }
                }
            }
        }

        /**
         * Runs only when the properties differ. The callback stores the parsed ItemProperties, and
         * the filtered flag is then recomputed from the remote values. If no response is parsed,
         * itemProperties stays null and no properties are written later.
         */
        void fetchProperties(HaConnectionDetails conn) {
            if (!sameProps) {
                conn.callGetRemoteApi("storage/" + localRepoPath.getRepoKey() + "/" + localRepoPath.getPath()
                                + "?properties", "application/vnd.org.jfrog.artifactory.storage.ItemProperties+json",
                        true, new HaConnectionDetails.OnSuccess() {
                            @Override
                            public void doOnSuccess(CloseableHttpResponse response) throws Exception {
                                // The qualified this assigns to the enclosing element, not to the
                                // anonymous callback.
                                HaReplicationRunnable.ItemElement.this.itemProperties = JacksonReader.streamAsClass(
                                        response.getEntity().getContent(),
                                        ItemProperties.class);
                            }
                        }
                );

                if (itemProperties != null) {
                    if (itemProperties.properties != null) {
                        filteredResource = isFilteredResource(itemProperties.properties);
                    }
                }
            }
        }
    }

    /**
     * Folder entry. Its remote folder info is set only when the item info differs and the fetch
     * succeeds; otherwise it stays null.
     */
    static class FolderElement extends ItemElement {
        RestFolderInfo remoteFolderInfo = null;

        FolderElement(RepoPath localRepoPath, FileListElement fileListElement) {
            super(localRepoPath, fileListElement);
        }

        @Override
        void populateRemoteFileInfo(HaConnectionDetails conn) {
            // When the item info matches, only the properties may still be fetched.
            if (!sameItemInfo) {
                conn.callGetRemoteApi("storage/" + localRepoPath.getRepoKey() + "/" + localRepoPath.getPath(),
                        "application/vnd.org.jfrog.artifactory.storage.FolderInfo+json", false,
                        new HaConnectionDetails.OnSuccess() {
                            @Override
                            public void doOnSuccess(CloseableHttpResponse response) throws Exception {
                                HaReplicationRunnable.FolderElement.this.remoteFolderInfo = JacksonReader.streamAsClass(
                                        response.getEntity().getContent(),
                                        RestFolderInfo.class);
                            }
                        }
                );
            }
            fetchProperties(conn);
        }
    }

    /**
     * File entry. The remote file info is null until a successful fetch, and statsInfoXml is set
     * only by FileElementOldV2.
     */
    static class FileElement extends ItemElement {
        RestFileInfo remoteFileInfo = null;
        String statsInfoXml = null;

        FileElement(RepoPath localRepoPath, FileListElement fileListElement) {
            super(localRepoPath, fileListElement);
        }

        @Override
        void populateRemoteFileInfo(final HaConnectionDetails conn) {
            if (!sameItemInfo) {
                conn.callGetRemoteApi("storage/" + localRepoPath.getRepoKey() + "/" + localRepoPath.getPath(),
                        "application/vnd.org.jfrog.artifactory.storage.FileInfo+json", false,
                        new HaConnectionDetails.OnSuccess() {
                            @Override
                            public void doOnSuccess(CloseableHttpResponse response) throws Exception {
                                HaReplicationRunnable.FileElement.this.remoteFileInfo = JacksonReader.streamAsClass(
                                        response.getEntity().getContent(), RestFileInfo.class);
                            }
                        }
                );
            }
            fetchProperties(conn);
        }
    }

    /**
     * Used for peers older than 3.0.0. Besides the regular file info and properties, it reads the
     * file's stats metadata as XML.
     */
    static class FileElementOldV2 extends FileElement {

        FileElementOldV2(RepoPath localRepoPath, FileListElement fileListElement) {
            super(localRepoPath, fileListElement);
        }

        @Override
        void populateRemoteFileInfo(final HaConnectionDetails conn) {
            // Marking every flag as same and clearing the remote data makes handleFile return
            // without writing.
            if (MavenNaming.isMavenMetadata(localRepoPath.getPath())) {
                // skip maven-metadata.xml
                this.sameProps = true;
                this.sameItemInfo = true;
                statsInfoXml = null;
                remoteFileInfo = null;
            } else {
                super.populateRemoteFileInfo(conn);

                // The filtered flag may come from the local properties or from the properties
                // fetched just above, and no stats are requested for filtered files.
                if (this.filteredResource) {
                    // do not check stats for filtered resources
                    return;
                }

                conn.callGetRemoteUri(conn.url + localRepoPath.getRepoKey() + "/" + localRepoPath.getPath()
                                + ":artifactory.stats",
                        "application/xml", true, new HaConnectionDetails.OnSuccess() {
                            @Override
                            public void doOnSuccess(CloseableHttpResponse response) throws Exception {
                                // The whole response body is kept as a string and is parsed later,
                                // inside the write transaction, by handleFile.
                                HaReplicationRunnable.FileElementOldV2.this.statsInfoXml =
                                        EntityUtils.toString(response.getEntity());
                            }
                        }
                );
            }
        }
    }
}
