/*
 * Builds a ChefUniverse from AQL property rows, where each row carries one property key and value
 * of an item. Rows are grouped by node id into one CookbookVersionSummary per node, and each
 * summary is then registered under its cookbook name. Only "chef.name", "chef.version" and
 * "chef.dependencies" are used. An empty input yields an empty universe.
 */
package org.talleto.addon.chef.util.aql;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.jalrenor.repomd.chef.model.ChefUniverse;
import org.jalrenor.repomd.chef.model.ChefUniverse.CookbookVersionSummary;

public class AqlItemsToChefUniverse {

    /**
     * Built once from the base URL and repo. It supplies both the location path of every summary
     * and each item's download URL.
     */
    private ChefRepoUrlUtils chefUrlUtils;


    public AqlItemsToChefUniverse(String baseUrl, String repo) {
        chefUrlUtils = new ChefRepoUrlUtils(baseUrl, repo);
    }

    public ChefUniverse from(List<AqlItem> aqlItems) {
        ChefUniverse universe = new ChefUniverse();
        if (!aqlItems.isEmpty()) {
            Map<Long, CookbookVersionSummary> cookbookVersionByNodeId = Maps.newHashMap();
            for (AqlItem item : aqlItems) {
                // Every item must be an AqlBaseFullRowImpl to expose its property key and value;
                // any other type throws ClassCastException here.
                String propKey = ((AqlBaseFullRowImpl) item).getKey();
                String propVal = ((AqlBaseFullRowImpl) item).getValue();

                // All rows of one node fill the same summary, so a node with a name row, a version
                // row and two dependency rows ends as one summary with two dependencies. The first
                // row of a node creates the summary and sets its location path.
                CookbookVersionSummary cookbookVersion = cookbookVersionByNodeId.computeIfAbsent(item.getNodeId(), key -> {
                    CookbookVersionSummary version = new CookbookVersionSummary();
                    version.setLocationPath(chefUrlUtils.getChefApiURL());
                    return version;
                });
                // A null property key throws NullPointerException in a String switch.
                switch (propKey) {
                    case "chef.name":
                        cookbookVersion.setName(propVal);
                        break;
                    case "chef.version":
                        // The download URL is set only when the node's version row is seen.
                        cookbookVersion.setDownloadUrl(chefUrlUtils.getUrlToArtifact(item));
                        cookbookVersion.setVersion(propVal);
                        break;
                    case "chef.dependencies":
                        cookbookVersion.addDependency(propVal);
                        break;
                }
            }
            // HashMap iteration order decides the order in which summaries are added, not the
            // input order.
            cookbookVersionByNodeId.forEach((nodeId, cookbookVersionSummary) -> {
                universe.addCookbookVersionSummary(cookbookVersionSummary.getName(), cookbookVersionSummary);
            });
            return universe;
        }
        return universe;
    }


}
