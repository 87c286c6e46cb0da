// Stand-in for the server core: a query on the stored items of repositories: the kind of items, the repositories,
// and criteria (prop, comp, val) on an item field (name, path, size, created, modified) or a property; all must hold.
package org.talleto.sapi.search;

import org.talleto.fs.ItemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class VfsQuery {

    private final Function<VfsQuery, List<ItemInfo>> runner;
    private VfsQueryResultType resultType = VfsQueryResultType.ANY_ITEM;
    private final List<String> repoKeys = new ArrayList<>();
    private final List<Criterion> criteria = new ArrayList<>();

    /**
     * @param runner lists the items of the query's repositories and kind (criteria not applied)
     */
    public VfsQuery(Function<VfsQuery, List<ItemInfo>> runner) {
        this.runner = runner;
    }

    public VfsQuery expectedResult(VfsQueryResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public VfsQuery setSingleRepoKey(String repoKey) {
        repoKeys.clear();
        repoKeys.add(repoKey);
        return this;
    }

    private final List<java.util.function.Predicate<ItemInfo>> filters = new ArrayList<>();

    /**
     * Only items whose path (in the repository) matches the Ant pattern.
     */
    public VfsQuery addPathFilter(String antPattern) {
        filters.add(item -> new org.springframework.util.AntPathMatcher().match(antPattern, item.getRelPath()));
        return this;
    }

    /**
     * Only items whose name matches the pattern (* and ? wildcards).
     */
    public VfsQuery name(String pattern) {
        filters.add(item -> org.apache.commons.io.FilenameUtils.wildcardMatch(item.getName(), pattern));
        return this;
    }

    public VfsQuery prop(String name) {
        criteria.add(new Criterion(name));
        return this;
    }

    public VfsQuery comp(VfsComparatorType comparator) {
        last().comparator = comparator;
        return this;
    }

    public VfsQuery val(Object value) {
        last().value = value;
        return this;
    }

    private Criterion last() {
        if (criteria.isEmpty()) {
            throw new IllegalStateException("prop(...) comes first");
        }
        return criteria.get(criteria.size() - 1);
    }

    public VfsQueryResultType getResultType() {
        return resultType;
    }

    public List<String> getRepoKeys() {
        return repoKeys;
    }

    /**
     * At most limit rows.
     */
    public VfsQueryResult execute(long limit) {
        List<VfsQueryRow> rows = new ArrayList<>();
        for (ItemInfo item : runner.apply(this)) {
            if (rows.size() >= limit) {
                break;
            }
            if (criteria.stream().allMatch(criterion -> criterion.test(item))
                    && filters.stream().allMatch(filter -> filter.test(item))) {
                rows.add(new VfsQueryRow(item));
            }
        }
        return new VfsQueryResult(rows);
    }

    private static final class Criterion {
        private final String property;
        private VfsComparatorType comparator = VfsComparatorType.EQUAL;
        private Object value;

        private Criterion(String property) {
            this.property = property;
        }

        private boolean test(ItemInfo item) {
            Object actual;
            switch (property) {
                case "modified":
                    actual = item.getLastModified();
                    break;
                case "created":
                    actual = item.getCreated();
                    break;
                case "size":
                    actual = item instanceof org.talleto.fs.FileInfo ? ((org.talleto.fs.FileInfo) item).getSize() : 0L;
                    break;
                case "name":
                    actual = item.getName();
                    break;
                case "path":
                    actual = item.getRelPath();
                    break;
                default:
                    return false;
            }
            int cmp = actual instanceof Long ? Long.compare((Long) actual, Long.parseLong(String.valueOf(value)))
                    : String.valueOf(actual).compareTo(String.valueOf(value));
            switch (comparator) {
                case EQUAL:
                    return cmp == 0;
                case NOT_EQUAL:
                    return cmp != 0;
                case GREATER_THAN:
                    return cmp > 0;
                case GREATER_THAN_EQUAL:
                    return cmp >= 0;
                case LOWER_THAN:
                    return cmp < 0;
                default:
                    return cmp <= 0;
            }
        }
    }
}
