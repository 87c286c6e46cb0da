/*
 * Builds an AQL item query for one repository that matches only the nuget.id property, so every
 * stored version of the package is returned. Download counts and property keys and values are
 * included, and distinct is turned off.
 */
package org.talleto.addon.nuget.aql;

import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdFilter;

public class NuGetByIdAqlQueryCreator implements NuGetAqlQueryCreator<NuGetByIdFilter>{
    @Override
    public AqlApiItem getAql(String repoKey, NuGetByIdFilter filter) {
        AqlApiElement itemToQuery
                = AqlApiItem.create()
                            .filter(AqlBase.and(
                                    AqlApiItem.repo().equal(repoKey),
                                    AqlApiItem.property().property("nuget.id", AqlComparatorEnum.equals, filter.getPackageId())
                            ))
                            .include(AqlApiItem.statistic().downloads(),
                                     AqlApiItem.property().key(),
                                     AqlApiItem.property().value())
                            .distinct(false);
        // The chain is typed as AqlApiElement, so the cast restores the AqlApiItem type the
        // interface returns.
        return (AqlApiItem)itemToQuery;
    }
}
