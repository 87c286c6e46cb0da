package org.talleto.rest.resource.ha;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.util.EntityUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.gems.GemsAddon;
import org.talleto.addon.replication.core.remote.RemoteReplicator;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.maven.MavenMetadataService;
import org.talleto.api.maven.MavenMetadataWorkItem;
import org.talleto.api.search.ArchiveIndexer;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.StatusEntry;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.ha.replication.HaConnectionDetails;
import org.talleto.ha.replication.HaReplicationProducer;
import org.talleto.ha.replication.HaReplicationSettings;
import org.talleto.rest.resource.system.ImportExportStreamStatusHolder;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.security.ArtifactoryEncryptionService;
import org.talleto.security.ArtifactoryGroupCachingRepo;
import org.talleto.security.ArtifactoryGroupCachingRepoImpl;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.SaltedPassword;
import org.talleto.security.UserInfo;
import org.talleto.sha2.Sha256MigrationTaskHelper;
import org.talleto.storage.StorageSummaryInfo;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.storage.service.InternalStorageService;
import org.jalrenor.config.wrappers.FileEventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Path("ha")
@RolesAllowed("ha")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class RestHaResource {
    private static final Logger log = LoggerFactory.getLogger(RestHaResource.class);

    @Context
    HttpServletResponse response;

    @Context
    private HttpServletRequest request;
    @Autowired
    private TaskService taskService;
    @Autowired
    private CentralConfigService centralConfigService;
    @Autowired
    private MavenMetadataService repositoryService;
    @Autowired
    private SecurityService securityService;
    @Autowired
    private UserGroupService userGroupService;
    @Autowired
    private UserGroupStoreService userGroupStoreService;
    @Autowired
    private ArchiveIndexer archiveIndexer;
    @Autowired
    private ArtifactoryEncryptionService encryptionService;
    @Autowired
    private Sha256MigrationTaskHelper sha256MigrationTaskHelper;
    @Autowired
    private InternalStorageService storageService;
    @Autowired
    private AddonsManager addonsManager;


    @POST
    @Path("propagateTask")
    @Consumes(MediaType.APPLICATION_XML)
    public Response propagateTask(TaskPropagationRequestEntity propagationRequest) {
        Class<? extends QuartzCommand> commandClass = propagationRequest.getTaskType();
        if (commandClass == null) {
            log.error("Bad NULL task type for HA request");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        String originatedServer = request.getHeader("X-Artifactory-HA-Originated-ServerId");
        log.info("Accepted task propagation {} from {}", commandClass.getSimpleName(), originatedServer);
        try {
            long initialDelay = propagationRequest.getInitialDelay();
            TaskBase task = TaskUtils.createManualTask(commandClass, initialDelay);
            Set<Map.Entry<String, Object>> set = propagationRequest.getAttributesMap().entrySet();
            for (Map.Entry<String, Object> entry : set) {
                task.addAttribute(entry.getKey(), entry.getValue());
            }
            boolean waitForRunning = false;
            String token = taskService.startTask(task, waitForRunning);
            return Response.ok().entity(token).build();
        } catch (Exception e) {
            log.error("Could not start propagated task " + commandClass, e);
            // We'll send only the text message to the other side not the whole stack.
            return Response.serverError().entity("Could not start propagated task " + commandClass).build();
        }
    }

    @POST
    @Path("syncAll")
    public Response syncAll(@QueryParam(value = "url") String url,
            @QueryParam(value = "user") String user,
            @QueryParam(value = "password") String password,
            @QueryParam(value = "useProxy") int useProxy) {
        long startNano = System.nanoTime();

        // Generate and init the status holder for streaming. At this point we enter streaming mode and clients will
        // get a response based on the last status that was set on the holder.
        // NOTE: From this point on do not throw any exceptions, only update the status holder!
        try (HaConnectionDetails conn = new HaConnectionDetails(url, user, password, useProxy,
                new ImportExportStreamStatusHolder(response))) {
            // Stop synchronization and return the response if we have an error status, e.g. starting streaming
            if (conn.statusHolder.isError()) {
                return response(conn.statusHolder);
            }

            // Entire configuration first
            syncConfiguration(conn);

            // Stop synchronization and return the response if we have an error status, e.g. the remote host rejected
            if (conn.statusHolder.isError()) {
                return response(conn.statusHolder);
            }

            // Sync security
            syncSecurity(conn);

            // Stop synchronization and return the response if we have an error status, e.g. the remote host rejected
            if (conn.statusHolder.isError()) {
                return response(conn.statusHolder);
            }

            // Sync repositories using threads!
            int maxParallelImports = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1); // at least 1...
            Semaphore activeImportsGate = new Semaphore(maxParallelImports);
            List<Thread> threads = Lists.newArrayList();
            syncLocalRepos(conn, activeImportsGate, threads);
            syncRemoteRepos(conn, activeImportsGate, threads);
            for (Thread thread : threads) {
                thread.start();
            }
            for (Thread thread : threads) {
                // Wait for completion, recording interruptions as errors
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    conn.statusHolder.error("Error waiting for thread " + thread.getName(), ie, log);
                }
            }

            // Index all archives marked for indexing
            archiveIndexer.asyncIndexMarkedArchives();

            long nanoDuration = System.nanoTime() - startNano;
            conn.statusHolder.status("Full sync took " + nanoDuration / 1000000 + "ms and has " +
                    conn.statusHolder.getErrors().size() + " errors.", log);
            return response(conn.statusHolder);
        }
    }

    @POST
    @Path("syncConfiguration")
    public Response syncConfiguration(@QueryParam(value = "url") String url,
            @QueryParam(value = "user") String user,
            @QueryParam(value = "password") String password,
            @QueryParam(value = "useProxy") int useProxy) {
        // Generate and init the status holder for streaming. At this point we enter streaming mode and clients will
        // get a response based on the last status that was set on the holder.
        // NOTE: From this point on do not throw any exceptions, only update the status holder!
        try (HaConnectionDetails conn = new HaConnectionDetails(url, user, password, useProxy,
                new ImportExportStreamStatusHolder(response))) {
            // Stop synchronization and return the response if we have an error status, e.g. starting streaming
            if (conn.statusHolder.isError()) {
                return response(conn.statusHolder);
            }

            // Import configuration
            syncConfiguration(conn);
            return response(conn.statusHolder);
        }
    }

    @POST
    @Path("syncSecurity")
    public Response syncSecurity(@QueryParam(value = "url") String url,
            @QueryParam(value = "user") String user,
            @QueryParam(value = "password") String password,
            @QueryParam(value = "useProxy") int useProxy) {
        // Generate and init the status holder for streaming. At this point we enter streaming mode and clients will
        // get a response based on the last status that was set on the holder.
        // NOTE: From this point on do not throw any exceptions, only update the status holder!
        try (HaConnectionDetails conn = new HaConnectionDetails(url, user, password, useProxy,
                new ImportExportStreamStatusHolder(response))) {
            // Stop synchronization and return the response if we have an error status, e.g. starting streaming
            if (conn.statusHolder.isError()) {
                return response(conn.statusHolder);
            }

            // Sync security
            syncSecurity(conn);
            return response(conn.statusHolder);
        }
    }

    @POST
    @Path("syncLocalRepositories")
    public Response syncLocalRepositories(@QueryParam(value = "url") String url,
            @QueryParam(value = "user") String user,
            @QueryParam(value = "password") String password,
            @QueryParam(value = "useProxy") int useProxy) {
        // Generate and init the status holder for streaming. At this point we enter streaming mode and clients will
        // get a response based on the last status that was set on the holder.
        // NOTE: From this point on do not throw any exceptions, only update the status holder!
        try (HaConnectionDetails conn = new HaConnectionDetails(url, user, password, useProxy,
                new ImportExportStreamStatusHolder(response))) {
            // Stop synchronization and return the response if we have an error status, e.g. starting streaming
            if (conn.statusHolder.isError()) {
                return response(conn.statusHolder);
            }

            syncLocalRepos(conn, null, null);

            // Index all archives marked for indexing
            archiveIndexer.asyncIndexMarkedArchives();
            return response(conn.statusHolder);
        }
    }

    @POST
    @Path("config/change/{change_type}/{name: .+}")
    public Response syncConfiguration(
            @PathParam("change_type") String changeType,
            @PathParam("name") String name) {
        try {
            log.debug("Starting to sync configuration event for type '{}' and name '{}' ", changeType, name);
            ContextHelper.get().getConfigurationManager().remoteConfigChanged(name, FileEventType.fromValue(changeType));
            log.debug("Finished to sync configuration event for type '{}' and name '{}' ", changeType, name);
        } catch (Exception e) {
            log.error("Failed to sync configuration for name:" + name + " type:" + changeType, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Path("descriptor/change")
    public Response syncCentralConfigDescriptor() {
        try {
            log.debug("Starting to sync central config descriptor event");
            ContextHelper.get().getCentralConfig().reloadConfigurationLazy();
            ContextHelper.get().getRepositoryService().reloadConfigurationLazy();
            log.debug("Finished to sync central config descriptor event");
        } catch (Exception e) {
            log.error("Failed to sync central config descriptor event");
            log.trace("", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Path("security/groups/change")
    public Response syncGroupChange(@QueryParam(value = "groupName") String groupName) {
        try {
            log.debug("Group change detected. Invalidating groups cache");
            ArtifactoryGroupCachingRepo groupCachingRepo =
                    ContextHelper.get().beanForType(ArtifactoryGroupCachingRepoImpl.class);
            groupCachingRepo.invalidateGroupsCache(groupName);
        } catch (Exception e) {
            log.error("Failed to sync security entity event");
            log.trace("", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Path("syncDbProperties/{encrypt_decrypt}")
    public Response syncdbProperties(@PathParam("encrypt_decrypt") String encrypt) {
        try {
            log.debug("Starting to sync db properties event");
            if ("encrypt".equals(encrypt)) {
                encryptionService.encryptDecryptDbProperties(true);
            } else if ("decrypt".equals(encrypt)) {
                encryptionService.encryptDecryptDbProperties(false);
            } else {
                log.error("Failed to sync db properties event due to unrecognized end point suffix {}", encrypt);
            }
            log.debug("Finished to sync db properties event");
        } catch (Exception e) {
            log.error("Failed to sync db properties event");
            log.debug("", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("migration/sha2/stop")
    public Response propagateStopSha256Migration(@QueryParam(value = "sleepIntervalMillis") long sleepIntervalMillis) {
        sha256MigrationTaskHelper.stopMigrationTask(sleepIntervalMillis);
        return Response.ok().entity("Sha256 migration scheduled to stop successfully").build();
    }

    @POST
    @Path("syncRemoteRepositories")
    @Deprecated
    public Response syncRemoteRepositories(@QueryParam(value = "url") String url,
            @QueryParam(value = "user") String user,
            @QueryParam(value = "password") String password,
            @QueryParam(value = "useProxy") int useProxy) {
        // Generate and init the status holder for streaming. At this point we enter streaming mode and clients will
        // get a response based on the last status that was set on the holder.
        // NOTE: From this point on do not throw any exceptions, only update the status holder!
        try (HaConnectionDetails conn = new HaConnectionDetails(url, user, password, useProxy,
                new ImportExportStreamStatusHolder(response))) {
            // Stop synchronization and return the response if we have an error status, e.g. starting streaming
            if (conn.statusHolder.isError()) {
                return response(conn.statusHolder);
            }

            syncRemoteRepos(conn, null, null);

            // Index all archives marked for indexing
            archiveIndexer.asyncIndexMarkedArchives();
            return response(conn.statusHolder);
        }
    }

    @POST
    @Path("syncMasterKey")
    public Response syncArtifactoryEncryptionKey() {
        CryptoHelper.unsetArtifactoryEncryptionWrapper(ArtifactoryHome.get());
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Path("syncStorageSummary")
    public Response syncStorageSummaryCache(StorageSummaryInfo storageSummary) {
        storageService.updateStorageSummaryCache(storageSummary);
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Path("syncGemsVersionsReindex")
    public Response syncGemsVersionsReindex(String repoKey) {
        GemsAddon gemsAddon = addonsManager.addonByType(GemsAddon.class);
        gemsAddon.versionsReindex(repoKey);
        return Response.status(Response.Status.OK).build();
    }

    private void syncConfiguration(HaConnectionDetails conn) {
        conn.callGetRemoteApi("system/configuration",
                MediaType.APPLICATION_XML, false, resp -> {
                    centralConfigService.setConfigXml(EntityUtils.toString(resp.getEntity()), false);
                }
        );
    }

    private void syncSecurity(final HaConnectionDetails conn) {
        // Get current user from local security store
        UserInfo currentUser = userGroupService.currentUser();
        conn.callGetRemoteApi("system/security",
                MediaType.APPLICATION_XML, false, resp -> {
                    // Import the remote security to local store
                    String currentUsername = currentUser.getUsername();
                    securityService.importSecurityData(EntityUtils.toString(resp.getEntity()));
                    // Check if the current local user is in the remote data.
                    // If it was, the call above updated and overwrote the local current user data.
                    // In that case restore some of the important settings/info for the current user, for example, admin
                    // status. We don't want to remove our own admin status commanded by some remote config...
                    UserInfo currentUserAfterImport = userGroupStoreService.findUser(currentUsername);
                    if (currentUserAfterImport != null) {
                        // The import overwritten the user!!
                        conn.statusHolder.status(String.format("Current user: '%s' imported. Updating from previous " +
                                "data!", currentUsername), log);
                        MutableUserInfo mutableUser = InfoFactoryHolder.get().copyUser(currentUserAfterImport);
                        // Set admin according to what we were admin just now
                        mutableUser.setAdmin(currentUser.isEffectiveAdmin());
                        mutableUser.setBintrayAuth(currentUser.getBintrayAuth());
                        mutableUser.setEmail(currentUser.getEmail());
                        mutableUser.setGroups(currentUser.getGroups()); // could have been updated with the import
                        mutableUser.setEnabled(true);
                        mutableUser.setPassword(
                                new SaltedPassword(currentUser.getPassword(), currentUser.getSalt()));

                        userGroupService.updateUser(mutableUser, false);
                    } else {
                        // Use the old version of the user
                        MutableUserInfo mutableUser = InfoFactoryHolder.get().copyUser(currentUser);
                        userGroupService.createUser(mutableUser);
                    }
                }
        );
    }

    private Thread runParallel(final HaConnectionDetails conn, final Semaphore activeImportsGate,
            final String jobName, final Runnable toRun) {
        return new Thread(() -> {
            try {
                activeImportsGate.acquire();
                toRun.run();
            } catch (InterruptedException ie) {
                conn.statusHolder.error("Got interrupted doing HA synchronization of " + jobName, ie, log);
            } catch (Exception e) {
                conn.statusHolder.error("Got exception doing HA synchronization of " + jobName, e, log);
            } finally {
                activeImportsGate.release();
            }
        }, "ha-sync-" + jobName);
    }

    private void syncLocalRepos(final HaConnectionDetails conn, final Semaphore active, List<Thread> threads) {
        // Each synchronization can be run in parallel using threads
        Map<String, LocalRepoDescriptor> localRepositoriesMap =
                centralConfigService.getDescriptor().getLocalRepositoriesMap();
        Collection<LocalRepoDescriptor> localRepoDescriptors = localRepositoriesMap.values();
        for (LocalRepoDescriptor localRepoDescriptor : localRepoDescriptors) {
            if (!localRepoDescriptor.isBlackedOut()) {
                String key = localRepoDescriptor.getKey();
                // Activate maven-metadata calculation for repositories using it
                boolean activateMavenMetadataCalculation = localRepoDescriptor.isMavenRepoLayout();
                if (threads != null) {
                    // Added to the thread list, started by the caller
                    threads.add(runParallel(conn, active, "repo:" + key,
                            () -> syncRepo(conn, key, activateMavenMetadataCalculation)
                    ));
                } else {
                    // Run on current thread
                    syncRepo(conn, key, activateMavenMetadataCalculation);
                }
            }
        }
    }

    private void syncRemoteRepos(final HaConnectionDetails conn, final Semaphore active, List<Thread> threads) {
        // Each synchronization can be run in parallel using threads
        Map<String, RemoteRepoDescriptor> remoteRepositoriesMap =
                centralConfigService.getDescriptor().getRemoteRepositoriesMap();
        Collection<RemoteRepoDescriptor> remoteRepoDescriptors = remoteRepositoriesMap.values();
        for (RemoteRepoDescriptor remoteRepoDescriptor : remoteRepoDescriptors) {
            if (remoteRepoDescriptor.isStoreArtifactsLocally() && !remoteRepoDescriptor.isBlackedOut()) {
                String key = remoteRepoDescriptor.getKey() + "-cache";
                if (threads != null) {
                    // Added to the thread list, started by the caller
                    threads.add(runParallel(conn, active, "repo:" + key,
                            () -> syncRepo(conn, key, false)
                    ));
                } else {
                    // Run on current thread
                    syncRepo(conn, key, false);
                }
            }
        }
    }

    private void syncRepo(HaConnectionDetails conn, String repoKey, boolean activateMavenMetadataCalculation) {
        try {
            HaReplicationSettings haReplicationSettings = new HaReplicationSettings(conn, repoKey,
                    !activateMavenMetadataCalculation);
            new RemoteReplicator(haReplicationSettings, context ->
                    new HaReplicationProducer(context, haReplicationSettings)
            ).replicate(conn.statusHolder);

            if (activateMavenMetadataCalculation) {
                repositoryService.calculateMavenMetadataAsync(
                        new MavenMetadataWorkItem(haReplicationSettings.getRepoPath(), true)
                );
            }

        } catch (Exception e) {
            conn.statusHolder.error("An error occurred while performing replication for repository " +
                    repoKey, e, log);
        }
    }

    private Response response(BasicStatusHolder statusHolder) {
        StatusEntry lastError = statusHolder.getLastError();
        return lastError == null ? Response.ok().build() : Response.serverError().entity(lastError.getMessage()).build();
    }

    @XStreamAlias("TaskPropagationRequestEntity")
    public static class TaskPropagationRequestEntity {
        private Class<QuartzCommand> taskType;
        private long initialDelay;
        private Map attributesMap;

        public TaskPropagationRequestEntity(Class<QuartzCommand> taskType, long initialDelay,
                Map attributesMap) {
            this.taskType = taskType;
            this.initialDelay = initialDelay;
            this.attributesMap = attributesMap;
        }

        Class<QuartzCommand> getTaskType() {
            return taskType;
        }

        long getInitialDelay() {
            return initialDelay;
        }

        Map getAttributesMap() {
            return attributesMap;
        }
    }
}
