package org.jalrenor.repomd.nuget.odata.filter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;

/**
 * The packages of several ids (GetUpdates): each id with the version the client has.
 */
public class NuGetByIdsFilter extends NuGetPackagesFilterBase {

    private final Map<String, String> idToVersionMap;
    private final boolean includePrerelease;

    public NuGetByIdsFilter(Map<String, String> idToVersionMap) {
        this(idToVersionMap, true);
    }

    /**
     * Only versions above the one the client has (when it gave one); without includePrerelease no prerelease
     * versions.
     */
    public NuGetByIdsFilter(Map<String, String> idToVersionMap, boolean includePrerelease) {
        this.idToVersionMap = idToVersionMap;
        this.includePrerelease = includePrerelease;
    }

    public Map<String, String> getIdToVersionMap() {
        return idToVersionMap;
    }

    @Override
    public boolean accepts(String id, String version, String description) {
        if (!includePrerelease && StringUtils.contains(version, "-")) {
            return false;
        }
        return idToVersionMap.entrySet().stream().anyMatch(entry -> entry.getKey().equalsIgnoreCase(id) &&
                (StringUtils.isBlank(entry.getValue()) ||
                        NuGetV3LocalAndVirtualCommon.semVerCompareTo(version, entry.getValue()) > 0));
    }
}
