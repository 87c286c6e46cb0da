package org.jalrenor.repomd.chef.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * A page of the cookbook list or of a search, as the Supermarket API answers it:
 * {"start": 0, "total": 2, "items": [{"cookbook_name": ..., "cookbook": url, ...}]}.
 */
@JsonPropertyOrder({"start", "total", "items"})
public class CookbookList {

    private int start;
    private int total;
    private List<Cookbook> cookbooks = new ArrayList<>();

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @JsonProperty("items")
    public List<Cookbook> getCookbooks() {
        return cookbooks;
    }

    @JsonProperty("items")
    public void setCookbooks(List<Cookbook> cookbooks) {
        this.cookbooks = cookbooks != null ? cookbooks : new ArrayList<>();
    }

    /**
     * Keeps the cookbooks of the criteria's user (any when none), in the criteria's order, from its start for at
     * most its number of items. The total is left as it is. No criteria leaves the list as it is.
     */
    public void filterWithCriteria(CookbookListCriteria criteria) {
        if (criteria == null) {
            return;
        }
        cookbooks = cookbooks.stream()
                .filter(cookbook -> cookbook.isMaintainedBy(criteria.getUser()))
                .sorted(criteria.getOrder().getCookbookComparator())
                .skip(criteria.getStart())
                .limit(criteria.getItems())
                .collect(Collectors.toList());
        start = criteria.getStart();
    }

    public String description() {
        return "CookbookList{start=" + start + ", total=" + total + ", items=" + cookbooks.size() + "}";
    }

    @Override
    public String toString() {
        return "CookbookList{start=" + start + ", total=" + total + ", items=" + cookbooks + "}";
    }
}
