/*
 * Carries what an incremental update of a virtual repository's 'versions' needs: the repo, the
 * download context, the versions resource and selected headers from the original request. Headers
 * are copied into a map in the constructor, so the item keeps no reference to the servlet request
 * itself. Equality and the unique key use only the repo key, so two items for the same virtual
 * repo count as the same work.
 */
package org.talleto.addon.gems.repo;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.repo.WorkItem;
import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;

/**
 * A work item for incremental update of 'versions' in a virtual repository
 */
@EqualsAndHashCode(of = "repoKey", callSuper = false)
public class GemsVirtualVersionsIncrementalWorkItem extends WorkItem {
    @Getter
    private final String repoKey;
    @Getter
    private final VirtualRepo virtualRepo;
    /**
     * Holds only non-blank Range, If-None-Match and If-Modified-Since values, e.g. a request with
     * If-None-Match "abc" and an empty Range yields a single entry.
     */
    @Getter
    private final Map<String, String> requestHeaders = new HashMap<>();
    @Getter
    private final DownloadRequestContext downloadRequestContext;
    @Getter
    private final RepoResource versionsResource;

    public GemsVirtualVersionsIncrementalWorkItem(VirtualRepo virtualRepo,
                                                  HttpServletRequest originalRequest,
                                                  DownloadRequestContext downloadRequestContext,
                                                  RepoResource versionsResource) {
        this.repoKey = virtualRepo.getKey();
        this.virtualRepo = virtualRepo;
        this.downloadRequestContext = downloadRequestContext;
        this.versionsResource = versionsResource;
        populateRequestHeaders(originalRequest, requestHeaders);
    }

    /**
     * Static and writing into a caller-supplied map, so other code can collect the same headers; a
     * header already in the map is overwritten.
     */
    public static void populateRequestHeaders(HttpServletRequest originalRequest, Map<String, String> requestHeaders) {
        ImmutableList.of("Range", "If-None-Match", "If-Modified-Since").forEach(h -> {
            String hv = originalRequest.getHeader(h);
            if (StringUtils.isNotBlank(hv)) {
                requestHeaders.put(h, hv);
            }
        });
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }
}
