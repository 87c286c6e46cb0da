/*
 * Combines Puppet module or release listings from every Puppet-type member of a virtual repository
 * into one list. getMergedResult walks the resolved local repos and then the remote ones, builds a
 * handler for each, and pulls every page of entries through getEntries, getEntriesFromResponse and
 * getPagination. Each page batch is folded into the shared mergedMetadata list by the subclass's
 * mergeEntries, so one merger instance accumulates state and suits a single call of
 * getMergedResult.
 */
package org.talleto.addon.puppet.repo.merge;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.puppet.PuppetService;
import org.talleto.addon.puppet.repo.PuppetPackageWorkContext;
import org.talleto.addon.puppet.repo.PuppetRemoteRepoHandler;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.model.Pagination;
import org.jalrenor.repomd.puppet.rest.PuppetRequestContext;
import org.jalrenor.repomd.puppet.rest.handler.PuppetLocalRepoHandler;
import org.jalrenor.repomd.puppet.rest.handler.PuppetRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * T is one listed item and R is the paged wrapper that a handler response deserializes into;
 * subclasses supply the request, the wrapper class and how to unpack and combine it.
 */
abstract class AbstractPuppetMerger<T, R> {
    private static final Logger log = LoggerFactory.getLogger(AbstractPuppetMerger.class);
    private final ApplicationContext applicationContext;
    private final PuppetService puppetService;
    private final VirtualRepo virtualRepo;
    protected final String name;
    protected final String moduleGroups;
    /**
     * Starts empty and is replaced by whatever mergeEntries returns after each repo, so it carries
     * the running result across all repos.
     */
    private List<T> mergedMetadata;
    private PuppetRequestContext context;

    AbstractPuppetMerger(ApplicationContext applicationContext, String repoKey, String name, String moduleGroups) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.moduleGroups = moduleGroups;
        this.puppetService = applicationContext.getBean(PuppetService.class);
        this.virtualRepo = applicationContext.getBean(InternalRepositoryService.class).virtualRepositoryByKey(repoKey);
        this.mergedMetadata = Lists.newArrayList();
    }

    /**
     * Returns null when no virtual repo exists for the key. ForbiddenWebAppException is raised
     * only when some repo refused access and nothing at all was merged; a partial result from the
     * other repos is returned instead of failing.
     */
    public List<T> getMergedResult() {
        if (virtualRepo == null) {
            return null;
        }

        boolean hasException = false;
        // Local repos are merged before remote ones, so on a slug clash the local entry is the one
        // kept and the remote one is folded into it.
        hasException |= merge(virtualRepo.getResolvedLocalRepos());
        hasException |= merge(virtualRepo.getResolvedRemoteRepos());
        if ((mergedMetadata == null || mergedMetadata.isEmpty()) && hasException) {
            throw new ForbiddenWebAppException();
        }
        return mergedMetadata;
    }

    /**
     * Reports only forbidden failures to the caller; any other exception is logged and that repo
     * is skipped, so one broken repo does not stop the rest.
     */
    private boolean merge(Set<? extends RealRepo> resolvedRepos) {
        boolean hasException = false;
        for (RealRepo repo : resolvedRepos) {
            // Non-Puppet members of the virtual repo are ignored entirely.
            if (!repo.getDescriptor().getType().equals(RepoType.Puppet)) {
                continue;
            }
            try {
                merge(repo);
            } catch (ForbiddenWebAppException e) {
                log.debug("Failed to merge from repo {}: forbidden", repo.getKey());
                hasException = true;
            } catch (Exception e) {
                log.error("Failed to merge from repo {}: {}", repo.getKey(), e.getMessage());
                log.debug("Failed to merge from repo {}", repo.getKey(), e);
            }
        }
        return hasException;
    }

    /**
     * Blacked-out repos contribute nothing; local repos are read through a package-backed work
     * context, remote ones through the remote handler.
     */
    protected boolean merge(RealRepo realRepo) {
        if (!realRepo.isBlackedOut()) {
            PuppetRepoHandler handler;
            if (realRepo.isLocal()) {
                PuppetWorkContext workContext = new PuppetPackageWorkContext(puppetService);
                Repo<PuppetWorkContext> repo = new ArtifactoryService(workContext, realRepo.getKey());
                handler = new PuppetLocalRepoHandler(repo, context);
            } else {
                handler = new PuppetRemoteRepoHandler(applicationContext, realRepo.getKey(), null);
            }
            List<T> allEntries = getAllEntries(handler);
            mergedMetadata = mergeEntries(mergedMetadata, allEntries);
        }
        return false;
    }

    protected abstract Class<R> getEntriesClass();

    /**
     * Accepts either a JSON string body, which is parsed into the subclass's wrapper class, or an
     * entity already of that class.
     */
    protected R getEntriesFromResponse(Response response) {
        Class<R> entriesClass = getEntriesClass();
        if (responseNotEmpty(response)) {
            Object entity = response.getEntity();
            if (entity instanceof String) {
                try {
                    byte[] entityBytes = ((String) entity).getBytes(Charsets.UTF_8);
                    return JacksonReader.bytesAsClass(entityBytes, entriesClass);
                } catch (IOException e) {
                    log.error("Unable to covert string response to puppet metadata: {}", e.getMessage());
                    log.debug("Unable to covert string response to puppet metadata: {}", e.getMessage(), e);
                }
            } else if (entriesClass.isInstance(entity)) {
                return entriesClass.cast(entity);
            }
        }
        // Reached on a non-200 status, a null entity, a JSON parse failure or an entity of any
        // other type, so callers always get a usable wrapper or an exception.
        throw new IllegalStateException("Failed to get entries from response (type: " + entriesClass + ")");
    }

    /**
     * The first request asks for 100 items, then the limit reported by the server is reused for
     * every later page. Example: if the first page reports limit 20 and a next link, following
     * requests use offsets 20, 40, 60 until a page has no next link.
     */
    protected List<T> getAllEntries(PuppetRepoHandler handler) {
        int limit = 100;
        Response response = getEntries(handler, name, moduleGroups, limit, 0);
        R entries = getEntriesFromResponse(response);
        limit = getPagination(entries).getLimit();
        List<T> allEntries = Lists.newArrayList(getResults(entries));
        // The offset comes from our own count rather than from the next link, so pages are assumed
        // to be exactly limit items apart.
        int offset = limit;

        while (getPagination(entries).getNext() != null) {
            response = getEntries(handler, name, moduleGroups, limit, offset);
            entries = getEntriesFromResponse(response);
            allEntries.addAll(getResults(entries));
            offset += limit;
        }
        return allEntries;
    }

    protected abstract Response getEntries(PuppetRepoHandler handler, String name, String moduleGroups, int limit, int offset);

    protected abstract Pagination getPagination(R entries);

    protected abstract List<T> getResults(R entries);

    protected abstract List<T> mergeEntries(List<T> allEntries, List<T> entries);

    /**
     * Plain lexicographic comparison, used on timestamp strings, which orders them correctly only
     * if both share one fixed format; a null first argument throws NullPointerException.
     */
    protected static String min(String s1, String s2) {
        return (s1.compareTo(s2) < 0) ? s1 : s2;
    }

    protected static String max(String s1, String s2) {
        return (s1.compareTo(s2) > 0) ? s1 : s2;
    }

    /**
     * Only a 200 OK response with a non-null entity counts as having content.
     */
    protected static boolean responseNotEmpty(Response response) {
        return response != null && response.getEntity() != null && response.getStatus() == Response.Status.OK.getStatusCode();
    }
}
