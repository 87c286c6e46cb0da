// Stand-in for the server core: property searches run as item queries on the repositories' stored files.
package org.talleto.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.util.AqlUtils;
import org.talleto.repo.service.InternalRepositoryService;

@Service
public class SearchServiceImpl implements InternalSearchService {

    @Autowired
    private AqlService aqlService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public ItemSearchResults<PropertySearchResult> searchProperty(PropertySearchControls controls) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        if (!controls.getSelectedRepoForSearch().isEmpty()) {
            AqlBase.OrClause<AqlApiItem> repos = AqlBase.or();
            controls.getSelectedRepoForSearch().forEach(key -> repos.append(AqlApiItem.repo().equal(key)));
            and.append(repos);
        }
        for (Map.Entry<String, List<String[]>> property : controls.getProperties().entrySet()) {
            for (String[] value : property.getValue()) {
                and.append(value[0] == null ? AqlApiItem.property().key().equal(property.getKey())
                        : AqlApiItem.property().property(property.getKey(),
                        Boolean.parseBoolean(value[1]) ? AqlComparatorEnum.matches : AqlComparatorEnum.equals,
                        value[0]));
            }
        }
        List<PropertySearchResult> results = new ArrayList<>();
        aqlService.executeQueryEager(AqlApiItem.create().filter(and)).getResults().stream()
                .map(item -> repositoryService.getFileInfo(AqlUtils.fromAql(item)))
                .filter(Objects::nonNull)
                .forEach(info -> results.add(new PropertySearchResult(info)));
        int count = results.size();
        if (controls.isLimitSearchResults() && count > PropertySearchControls.MAX_RESULTS) {
            return new ItemSearchResults<>(new ArrayList<>(results.subList(0, PropertySearchControls.MAX_RESULTS)),
                    count);
        }
        return new ItemSearchResults<>(results, count);
    }
}
