/*
 * Builds an AQL item query for items in one repository whose nuget.id and nuget.version properties
 * both equal the filter's values. It asks for their download statistics and their property keys
 * and values, with distinct turned off.
 */
package org.talleto.addon.nuget.aql;

import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdAndVersionFilter;

public class NuGetByIdAndVersionAqlQueryCreator implements NuGetAqlQueryCreator<NuGetByIdAndVersionFilter>{

    @Override
    public AqlApiItem getAql(String repoKey, NuGetByIdAndVersionFilter filter) {
        // The three conditions are ANDed, so an item must carry both properties with exactly these
        // values. The include clause adds download counts and property rows to each result.
        AqlApiElement itemToQuery
                = AqlApiItem.create()
                            .filter(AqlBase.and(
                                    AqlApiItem.repo().equal(repoKey),
                                    AqlApiItem.property().property("nuget.id", AqlComparatorEnum.equals, filter.getPackageId()),
                                    AqlApiItem.property().property("nuget.version", AqlComparatorEnum.equals, filter.getPackageVersion())
                            ))
                            .include(AqlApiItem.statistic().downloads(),
                                     AqlApiItem.property().key(),
                                     AqlApiItem.property().value())
                            .distinct(false);
        // The builder chain's result is held as AqlApiElement, so it is cast back to AqlApiItem to
        // match the interface's return type.
        return (AqlApiItem)itemToQuery;
    }
}
