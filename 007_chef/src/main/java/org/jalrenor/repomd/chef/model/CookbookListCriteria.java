/*
 * Carries the paging and sorting options for listing cookbooks: a zero-based start offset, a batch
 * size defaulting to 10, an optional user and a sort order defaulting to NAME. Each `Order` value
 * supplies its own comparator over `Cookbook`, and `validate` rejects bad paging values before a
 * listing uses them.
 */
package org.jalrenor.repomd.chef.model;

import com.google.common.collect.ImmutableMap;

import java.util.Comparator;

public class CookbookListCriteria {
    public static final String DEFAULT_BATCH_SIZE = "10";

    private int start; // API start is zero based
    /**
     * Parses the String constant, which gives a default batch size of 10.
     */
    private int items = new Integer(DEFAULT_BATCH_SIZE);
    private String user;
    private Order order = Order.NAME;

    public int getItems() {
        return items;
    }

    public void setItems(int items) {
        this.items = items;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public enum Order {
        NAME, RECENTLY_UPDATED, RECENTLY_ADDED, MOST_DOWNLOADED;

        public Comparator<Cookbook> getCookbookComparator() {
            // Builds the map on every call. MOST_DOWNLOADED sorts by download count, highest
            // first. NAME sorts ascending, ignoring case. The two date orders put the newest
            // first. Null cookbooks, null names and null dates all go last.
            ImmutableMap<Order, Comparator<Cookbook>> comparators = ImmutableMap.of(
                    MOST_DOWNLOADED, Comparator.nullsLast(Comparator.comparing(Cookbook::getNumberOfDownloads,
                            Comparator.reverseOrder())),
                    NAME, Comparator.nullsLast(Comparator.comparing(Cookbook::getName,
                            Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))),
                    RECENTLY_UPDATED, Comparator.nullsLast(Comparator.comparing(Cookbook::getUpdated,
                            Comparator.nullsLast(Comparator.reverseOrder()))),
                    RECENTLY_ADDED, Comparator.nullsLast(Comparator.comparing(Cookbook::getCreated,
                            Comparator.nullsLast(Comparator.reverseOrder())))
            );
            return comparators.get(this);
        }
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void validate() throws InvalidDataException {
        // Zero items or a negative start is rejected. For example, start 0 with items 1 passes,
        // while start 0 with items 0 throws.
        if (items <= 0 || start < 0) {
            String errorMessage = "Start and item parameters must be positive numbers but they are start: %s and " +
                    "items: %s.";
            errorMessage = String.format(errorMessage, start, items);
            throw new InvalidDataException(errorMessage);
        }
    }

}
