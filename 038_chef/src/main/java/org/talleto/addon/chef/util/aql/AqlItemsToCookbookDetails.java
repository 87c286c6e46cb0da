/*
 * Folds the property rows of one cookbook's AQL items into a single CookbookDetails. Recognised
 * chef.* keys are copied onto the details, and each "chef.version" row adds a version entry with
 * its download count and version URL. Across all rows, the earliest creation date and the latest
 * update date are tracked. The details and both dates live in fields that are never reset, so
 * repeated calls to from keep adding to the same object. An empty list returns null.
 */
package org.talleto.addon.chef.util.aql;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.jalrenor.repomd.chef.model.CookbookDetails;

public class AqlItemsToCookbookDetails {

    private String name;
    /**
     * These hold the running latest update and earliest creation seen so far. They stay null until
     * a row with a date arrives.
     */
    private Date lastUpdated = null;
    private Date firstCreated = null;
    private CookbookDetails cookbookDetails;
    private ChefRepoUrlUtils chefUrlUtils;

    public AqlItemsToCookbookDetails(@Nonnull String name, @Nonnull String baseUrl, @Nonnull String repo) {
        this.name = name;
        chefUrlUtils = new ChefRepoUrlUtils(baseUrl, repo);
        cookbookDetails = new CookbookDetails(name);
    }

    public CookbookDetails from(@Nonnull List<AqlItem> aqlItems) {
        if (aqlItems.isEmpty()) {
            return null;
        }

        for (AqlItem item : aqlItems) {
            // A cast failure throws ClassCastException, and a null key makes the switch throw
            // NullPointerException.
            String propKey = ((AqlBaseFullRowImpl) item).getKey();
            String propVal = ((AqlBaseFullRowImpl) item).getValue();

            switch (propKey) {
                case "chef.description":
                    cookbookDetails.setDescription(propVal);
                    break;
                case "chef.maintainer":
                    cookbookDetails.setMaintainer(propVal);
                    break;
                case "chef.deprecated":
                    // Boolean.valueOf gives true only for "true" in any case; any other value,
                    // including null, gives false.
                    Boolean deprecated = Boolean.valueOf(propVal);
                    cookbookDetails.setDeprecated(deprecated);
                    break;
                case "chef.category":
                    cookbookDetails.setCategory(propVal);
                    break;
                case "chef.external":
                    // The same value is used as both the external URL and the source URL.
                    cookbookDetails.setExternalUrl(propVal);
                    cookbookDetails.setSourceUrl(propVal);
                    break;
                case "chef.issues":
                    cookbookDetails.setIssuesUrl(propVal);
                    break;
                case "chef.version":
                    setVersion(((AqlBaseFullRowImpl) item), propVal);
            }

            // These run for every row whatever its key, because each row carries its item's
            // timestamps.
            setLastUpdated(item);
            setFirstCreated(item);
        }
        return cookbookDetails;
    }

    private void setVersion(AqlBaseFullRowImpl item, String version) {
        // A null version adds no entry. Otherwise the row's download count is stored next to a URL
        // built from the cookbook name and version.
        if (version != null) {
            int nbDownloads = item.getDownloads();
            String cookbookVersionUrl = chefUrlUtils.getCookbookVersionUrl(name, version);
            cookbookDetails.addVersion(cookbookVersionUrl, version, nbDownloads);
        }
    }

    private void setFirstCreated(AqlItem item) {
        // The date is replaced when none is held yet or when this item's date is earlier. For
        // example, created times of 500 ms then 300 ms keep 300. A null date never replaces one
        // that is already held.
        if (firstCreated == null || (item.getCreated() != null && firstCreated.after(item.getCreated()))) {
            firstCreated = item.getCreated();
            if (firstCreated != null) {
                cookbookDetails.setCreatedAtFromInstant(Instant.ofEpochMilli(firstCreated.getTime()));
            }
        }
    }

    private void setLastUpdated(AqlItem item) {
        // Mirror of setFirstCreated that keeps the latest date. Update times of 300 ms then 500 ms
        // keep 500.
        if (lastUpdated == null || (item.getUpdated() != null && lastUpdated.before(item.getUpdated()))) {
            lastUpdated = item.getUpdated();
            if (lastUpdated != null) {
                cookbookDetails.setUpdatedAtFromInstant(Instant.ofEpochMilli(lastUpdated.getTime()));
            }
        }
    }

}
