/*
 * Builds the CookbookVersion for one named cookbook version from its AQL property rows. The URLs
 * and the version string come from the constructor arguments, and the size comes from the first
 * row. Dependencies and the license come from rows keyed "chef.dependencies" and
 * "artifactory.licenses". An empty list returns null.
 */
package org.talleto.addon.chef.util.aql;

import java.util.List;

import javax.annotation.Nonnull;

import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.jalrenor.repomd.chef.model.CookbookVersion;

public class AqlItemsToCookbookVersion {

    private final String cookbookName;
    private String cookbookVersion;
    private String baseUrl;
    private String repo;

    public AqlItemsToCookbookVersion(String cookbookName, String cookbookVersion, String baseUrl, @Nonnull String repo) {
        this.cookbookName = cookbookName;
        this.cookbookVersion = cookbookVersion;
        this.baseUrl = baseUrl;
        this.repo = repo;
    }

    public CookbookVersion from(@Nonnull List<AqlItem> aqlItems) {
        if (aqlItems.isEmpty()) {
            return null;
        }
        CookbookVersion version = null;
        if (!aqlItems.isEmpty()) {
            version = new CookbookVersion();
            // Only the first row sets the size; later rows affect only dependencies and the
            // license.
            AqlItem firstResult = aqlItems.get(0);
            ChefRepoUrlUtils urlUtils = new ChefRepoUrlUtils(baseUrl, repo);
            version.setCookbookUrl(urlUtils.getCookbookUrl(cookbookName));
            version.setFileUrl(urlUtils.getDownloadCookbookVersionUrl(cookbookName, cookbookVersion));
            version.setVersion(cookbookVersion);
            version.setSize(firstResult.getSize());

            for (AqlItem item : aqlItems) {
                // Every item must be an AqlBaseFullRowImpl, and a null key throws
                // NullPointerException in the switch.
                String propKey = ((AqlBaseFullRowImpl) item).getKey();
                String propVal = ((AqlBaseFullRowImpl) item).getValue();
                switch (propKey) {
                    case "chef.dependencies":
                        // Each dependency row adds one entry, while for the license the last
                        // matching row wins.
                        version.addDependency(propVal);
                        break;
                    case "artifactory.licenses":
                        version.setLicense(propVal);
                        break;
                }
            }
        }
        return version;
    }
}
