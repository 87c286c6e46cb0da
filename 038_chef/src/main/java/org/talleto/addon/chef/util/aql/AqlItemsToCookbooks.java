/*
 * Streams AQL rows, one per item property, into a list of Cookbook entries, skipping rows the
 * authorization service does not allow to be read. Consecutive rows with the same item id fill one
 * current Cookbook. When the id changes, the finished cookbook is kept if it is valid and
 * maintained by the criteria user, and it is merged into any earlier cookbook of the same name.
 * After the stream, the last cookbook is flushed, the result set is closed, and the list is
 * totalled and filtered by the criteria. Working state lives in fields that are never reset
 * between calls.
 */
package org.talleto.addon.chef.util.aql;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.aql.model.DomainSensitiveField;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.RowResult;
import org.jalrenor.repomd.chef.model.Cookbook;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AqlItemsToCookbooks {
    private static final Logger log = LoggerFactory.getLogger(AqlItemsToCookbooks.class);

    private ChefRepoUrlUtils chefUrlUtils;
    private AuthorizationService authorizationService;

    /**
     * Id of the item whose rows are currently being gathered. It stays null until the first
     * readable row arrives.
     */
    private Long currentItemId = null;
    private Cookbook currentCookbook = new Cookbook();
    /**
     * Insertion ordered: a merged cookbook keeps the slot of its first appearance, because put on
     * an existing key does not move it.
     */
    private LinkedHashMap<String, Cookbook> cookbooksByName = new LinkedHashMap<>();

    public AqlItemsToCookbooks(@Nonnull String baseUrl, @Nonnull String repo,
            AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
        chefUrlUtils = new ChefRepoUrlUtils(baseUrl, repo);
    }

    public CookbookList from(@Nonnull AqlLazyResult<AqlItem> result, @Nullable CookbookListCriteria criteria) {
        try {
            long startTime = System.currentTimeMillis();
            // With null criteria the user is null, and that null is what isMaintainedBy receives.
            String user = criteria != null ? criteria.getUser() : null;
            AqlLazyObjectResultStreamer<MinimalCookbookInfo> streamer =
                    new AqlLazyObjectResultStreamer<>(result, MinimalCookbookInfo.class);

            MinimalCookbookInfo row;
            // getRow returns null once the stream is exhausted.
            while ((row = streamer.getRow()) != null) {
                if (AqlItemsUtils.canRead(row.getRepo(), row.getPath(), row.getName(), authorizationService)) {
                    // Seeding the id here avoids unboxing a null Long in the comparison below,
                    // which would throw NullPointerException.
                    if (currentItemId == null) {
                        currentItemId = row.getItemId();
                    }

                    // This must run before the setters below so that this row's data lands in the
                    // new cookbook, not in the one just flushed.
                    accumulateCurrentCookbookAndPrepareNextIteration(user, row);
                    // Every row of an item overwrites these values with the item's own dates and
                    // downloads.
                    currentCookbook.setCreated(getInstant(row.getCreated()));
                    currentCookbook.setUpdated(getInstant(row.getModified()));
                    currentCookbook.setNumberOfDownloads(row.getNumberOfDownloads());

                    String propKey = row.getPropKey();
                    String propVal = row.getPropVal();
                    // A null property key throws NullPointerException in the switch.
                    switch (propKey) {
                        case "chef.name":
                            currentCookbook.setName(propVal);
                            // The cookbook URL is derived from the name, so it is set only on the
                            // name row.
                            currentCookbook.setUrl(chefUrlUtils.getCookbookUrl(propVal));
                            break;
                        case "chef.maintainer":
                            currentCookbook.setMaintainer(propVal);
                            break;
                        case "chef.description":
                            if (propVal != null) {
                                currentCookbook.setDescription(propVal);
                            }
                            break;
                    }
                }
            }
            // The loop flushes only when the id changes, so the last item's cookbook is flushed
            // here.
            accumulateCurrentCookbook(user);
            long end = System.currentTimeMillis();
            log.debug("Calculating item ids concernend by the criteria in {}ms", end - startTime);
        } finally {
            // Runs even if streaming throws, so the result set is closed on failure too.
            closeResultSet(result);
        }

        CookbookList cookbookList = new CookbookList();
        List<Cookbook> cookbooks = Lists.newArrayList(cookbooksByName.values());
        // The total counts the merged cookbooks before filterWithCriteria runs.
        cookbookList.setTotal(cookbooks.size());
        cookbookList.setCookbooks(cookbooks);
        cookbookList.filterWithCriteria(criteria);
        return cookbookList;
    }

    private void accumulateCurrentCookbookAndPrepareNextIteration(String user, MinimalCookbookInfo row) {
        // Comparing a Long with a long unboxes the field, so ids are compared by value.
        if (currentItemId != row.getItemId()) {
            accumulateCurrentCookbook(user);
            currentItemId = row.getItemId();
            currentCookbook = new Cookbook();
        }
    }

    private void accumulateCurrentCookbook(String user) {
        // Invalid cookbooks and cookbooks of other maintainers are dropped here.
        if (currentCookbook.isValid() && currentCookbook.isMaintainedBy(user)) {
            Cookbook existingCookbook = cookbooksByName.get(currentCookbook.getName());
            if (existingCookbook != null) {
                // merge returns the existing object, so the put below stores that same instance
                // again.
                currentCookbook = merge(existingCookbook, currentCookbook);
            }
            cookbooksByName.put(currentCookbook.getName(), currentCookbook);
        }
    }

    /**
     * Missing maintainer and description on the existing cookbook are filled from the newer one,
     * and the download counts are combined. Created and updated are replaced by the newer item's
     * values, not by a minimum or maximum.
     */
    Cookbook merge(Cookbook existingCookbook, Cookbook currentCookbook) {
        if (existingCookbook.getMaintainer() == null && currentCookbook.getMaintainer() != null) {
            existingCookbook.setMaintainer(currentCookbook.getMaintainer());
        }
        if (existingCookbook.getDescription() == null && currentCookbook.getDescription() != null) {
            existingCookbook.setDescription(currentCookbook.getDescription());
        }
        existingCookbook.addToNumberOfDownloads(currentCookbook.getNumberOfDownloads());
        existingCookbook.setCreated(currentCookbook.getCreated());
        existingCookbook.setUpdated(currentCookbook.getUpdated());
        return existingCookbook;
    }

    // don't leave RS unclosed; a failure to close is logged.
    private void closeResultSet(AqlLazyResult result) {
        if (result != null) {
            try {
                result.getResultSet().close();
            } catch (SQLException e) {
                log.error("Failed to close result set", e);
            }
        }
    }

    /**
     * Holds one streamed row. The streamer fills its fields through put, one field at a time.
     */
    public static class MinimalCookbookInfo implements RowResult {
        private long itemId;
        private String path;
        private String name;
        private String repo;
        private int numberOfDownloads;
        private Date created;
        private Date modified;
        private String propKey;
        private String propVal;

        public MinimalCookbookInfo() {
        }

        public void put(DomainSensitiveField field, Object value) {
            if (field.getField() == AqlPhysicalFieldEnum.itemId) {
                // Each value is cast to the type its field expects, so a value of another type
                // throws ClassCastException. A null download count throws NullPointerException on
                // unboxing.
                itemId = (Long) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.itemName) {
                name = (String) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.itemPath) {
                path = (String) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.itemRepo) {
                repo = (String) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.itemModified) {
                modified = (Date) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.itemCreated) {
                created = (Date) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.statDownloads) {
                numberOfDownloads = (Integer) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.propertyKey) {
                propKey = (String) value;
            } else if (field.getField() == AqlPhysicalFieldEnum.propertyValue) {
                propVal = (String) value;
            }
        }

        /**
         * Always returns null; rows are only written through put.
         */
        public Object get(DomainSensitiveField field) {
            return null;
        }

        long getItemId() {
            return itemId;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public String getRepo() {
            return repo;
        }

        int getNumberOfDownloads() {
            return numberOfDownloads;
        }

        public Date getCreated() {
            return created;
        }

        public Date getModified() {
            return modified;
        }

        String getPropKey() {
            return propKey;
        }

        String getPropVal() {
            return propVal;
        }

        /**
         * Equality and the hash code use only the name. A row with a null name throws
         * NullPointerException in both.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            MinimalCookbookInfo that = (MinimalCookbookInfo) o;
            return name.equals(that.name);

        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    /**
     * Returns null for a null date and otherwise keeps millisecond precision.
     */
    private Instant getInstant(Date date) {
        return date != null ? Instant.ofEpochMilli(date.getTime()) : null;
    }
}
