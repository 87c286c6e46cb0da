/*
 * Contract for building an AQL item query over one repository from a NuGet packages filter.
 */
package org.talleto.addon.nuget.aql;

import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPackagesFilterBase;

public interface NuGetAqlQueryCreator<T extends NuGetPackagesFilterBase> {
    AqlApiItem getAql(String repoKey, T filter);
}
