// Stand-in for the server core: an item query: criteria on the stored files (repository, path, name, depth, size,
// dates, properties), which properties to return, and the and/or clauses that join criteria.
package org.talleto.aql.api.internal;

import org.talleto.aql.result.rows.AqlItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AqlBase<T extends AqlBase<T, R>, R extends AqlItem> {

    private Criterion filter;
    private PropertyResultFilterClause propertyResultFilter;
    private boolean includeProperties;
    private final List<String> sortFields = new ArrayList<>();
    private boolean ascending = true;
    private Integer limit;

    @SuppressWarnings("unchecked")
    public T filter(Criterion criterion) {
        this.filter = criterion;
        if (criterion instanceof CriteriaClause) {
            for (Criterion c : ((CriteriaClause<?>) criterion).criteria) {
                if (c instanceof PropertyResultFilterClause) {
                    propertyResultFilter = (PropertyResultFilterClause) c;
                }
            }
        }
        return (T) this;
    }

    /**
     * Asks for property rows: with a property field, each matching file comes once per property (that passes the
     * property result filter).
     */
    @SuppressWarnings("unchecked")
    public T include(Object... fields) {
        for (Object field : fields) {
            if (field instanceof AqlField && ((AqlField) field).property) {
                includeProperties = true;
            }
        }
        return (T) this;
    }

    /**
     * Rows are never merged here, whether distinct or not.
     */
    @SuppressWarnings("unchecked")
    public T distinct(boolean distinct) {
        return (T) this;
    }

    /**
     * Orders the rows by the field (after the fields given before it).
     */
    @SuppressWarnings("unchecked")
    public T addSortElement(AqlField field) {
        sortFields.add(field.field);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T asc() {
        ascending = true;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T desc() {
        ascending = false;
        return (T) this;
    }

    /**
     * The fields the rows are ordered by (repo, path, name, size, created, modified, itemId; key and value of a
     * property row).
     */
    public List<String> getSortFields() {
        return sortFields;
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * The rows in the order the query asks for (as they are when it asks for none).
     */
    /**
     * At most this many rows (after sorting).
     */
    @SuppressWarnings("unchecked")
    public T limit(int limit) {
        this.limit = limit;
        return (T) this;
    }

    public <X extends R> List<X> sort(List<X> rows) {
        java.util.Comparator<X> order = null;
        for (String field : sortFields) {
            java.util.Comparator<X> byField = java.util.Comparator.comparing(row -> sortValue(row, field),
                    java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()));
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            rows.sort(ascending ? order : order.reversed());
        }
        return limit != null && rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
    }

    @SuppressWarnings({"rawtypes"})
    private static Comparable sortValue(AqlItem row, String field) {
        boolean property = row instanceof org.talleto.aql.result.rows.AqlProperty;
        switch (field) {
            case "key":
                return property ? ((org.talleto.aql.result.rows.AqlProperty) row).getKey() : "";
            case "value":
                return property ? ((org.talleto.aql.result.rows.AqlProperty) row).getValue() : "";
            case "itemId":
                return row.getNodeId();
            case "repo":
                return row.getRepo();
            case "path":
                return row.getPath();
            case "size":
                return row.getSize();
            case "created":
                return row.getCreated();
            case "modified":
                return row.getModified();
            default:
                return row.getName();
        }
    }

    public Criterion getFilter() {
        return filter;
    }

    public PropertyResultFilterClause getPropertyResultFilter() {
        return propertyResultFilter;
    }

    public boolean isIncludeProperties() {
        return includeProperties || propertyResultFilter != null;
    }

    @SafeVarargs
    public static <T> AndClause<T> and(Criterion... criteria) {
        return new AndClause<>(criteria);
    }

    @SafeVarargs
    public static <T> OrClause<T> or(Criterion... criteria) {
        return new OrClause<>(criteria);
    }

    public static <T> PropertyResultFilterClause<T> propertyResultFilter(Criterion... criteria) {
        return new PropertyResultFilterClause<>(criteria);
    }

    /**
     * The query as text, for logs.
     */
    public String toNative(int indent) {
        return getClass().getSimpleName() + "(properties: " + isIncludeProperties() + ")";
    }

    /**
     * What a criterion is tested on: a stored file with its properties.
     */
    public static class Candidate {
        public final String repo;
        public final String path;
        public final String name;
        public final int depth;
        public final long size;
        public final long created;
        public final long modified;
        public final Map<String, Set<String>> properties;
        public String type = "file";
        public String sha1;
        public String md5;
        public String sha2;

        public Candidate(String repo, String path, String name, int depth, long size, long created, long modified,
                Map<String, Set<String>> properties) {
            this.repo = repo;
            this.path = path;
            this.name = name;
            this.depth = depth;
            this.size = size;
            this.created = created;
            this.modified = modified;
            this.properties = properties;
        }
    }

    public interface Criterion {
        boolean test(Candidate candidate);
    }

    /**
     * Whether the criterion (or a clause under it) is on the kind of item.
     */
    public static boolean namesType(Criterion criterion) {
        if (criterion instanceof CriteriaClause) {
            return ((CriteriaClause<?>) criterion).criteria.stream().anyMatch(AqlBase::namesType);
        }
        return criterion instanceof TypeCriterion;
    }

    private static class TypeCriterion implements Criterion {
        private final Criterion criterion;

        TypeCriterion(Criterion criterion) {
            this.criterion = criterion;
        }

        @Override
        public boolean test(Candidate candidate) {
            return criterion.test(candidate);
        }
    }

    public static class CriteriaClause<T> implements org.talleto.aql.api.AqlApiElement<T>, Criterion {
        protected final List<Criterion> criteria = new ArrayList<>();
        private final boolean and;

        CriteriaClause(boolean and, Criterion... criteria) {
            this.and = and;
            this.criteria.addAll(Arrays.asList(criteria));
        }

        public CriteriaClause<T> append(Criterion criterion) {
            criteria.add(criterion);
            return this;
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        public boolean isEmpty() {
            return criteria.isEmpty();
        }

        @Override
        public boolean test(Candidate candidate) {
            boolean any = false;
            for (Criterion criterion : criteria) {
                if (criterion instanceof PropertyResultFilterClause) {
                    continue;
                }
                boolean result = criterion.test(candidate);
                if (and && !result) {
                    return false;
                }
                any |= result;
            }
            return and || any || criteria.stream().allMatch(c -> c instanceof PropertyResultFilterClause);
        }
    }

    public static class AndClause<T> extends CriteriaClause<T> {
        public AndClause(Criterion... criteria) {
            super(true, criteria);
        }

        @Override
        public AndClause<T> append(Criterion criterion) {
            super.append(criterion);
            return this;
        }
    }

    public static class OrClause<T> extends CriteriaClause<T> {
        public OrClause(Criterion... criteria) {
            super(false, criteria);
        }

        @Override
        public OrClause<T> append(Criterion criterion) {
            super.append(criterion);
            return this;
        }
    }

    /**
     * Limits the property rows returned to the properties that pass its criteria (on key and value).
     */
    public static class PropertyResultFilterClause<T> implements Criterion {
        private final List<Criterion> criteria;

        PropertyResultFilterClause(Criterion... criteria) {
            this.criteria = new ArrayList<>(Arrays.asList(criteria));
        }

        public PropertyResultFilterClause<T> append(Criterion criterion) {
            criteria.add(criterion);
            return this;
        }

        /**
         * Whether the property row (key, value) is returned.
         */
        public boolean accepts(String key, String value) {
            Candidate row = new Candidate(null, null, null, 0, 0, 0, 0,
                    Map.of(key, Set.of(value)));
            return criteria.stream().allMatch(c -> c.test(row));
        }

        @Override
        public boolean test(Candidate candidate) {
            return true;
        }
    }

    /**
     * A field of the item (repo, path, name, depth, size, created, modified) or of its properties (key, value).
     */
    public static class AqlField {
        final String field;
        final boolean property;

        public AqlField(String field, boolean property) {
            this.field = field;
            this.property = property;
        }

        public <T> CriteriaClause<T> equal(Object value) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.equals, value);
        }

        public <T> CriteriaClause<T> notEqual(Object value) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.notEquals, value);
        }

        /**
         * On a property key or value: no property of the file has it (a file without properties passes); on a field
         * of the file: not equal.
         */
        public <T> CriteriaClause<T> notEquals(Object value) {
            Criterion equal = compareCriterion(org.talleto.aql.model.AqlComparatorEnum.equals, value);
            return new AndClause<>(candidate -> !equal.test(candidate));
        }

        public <T> CriteriaClause<T> matches(String pattern) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.matches, pattern);
        }

        public <T> CriteriaClause<T> notMatches(String pattern) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.notMatches, pattern);
        }

        public <T> CriteriaClause<T> greater(Object value) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.greater, value);
        }

        public <T> CriteriaClause<T> greaterEquals(Object value) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.greaterEquals, value);
        }

        public <T> CriteriaClause<T> less(Object value) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.less, value);
        }

        public <T> CriteriaClause<T> lessEquals(Object value) {
            return compare(org.talleto.aql.model.AqlComparatorEnum.lessEquals, value);
        }

        /**
         * Equal to the number (the depth).
         */
        public <T> CriteriaClause<T> equals(int value) {
            return equal(value);
        }

        public <T> CriteriaClause<T> compare(org.talleto.aql.model.AqlComparatorEnum comparator, Object value) {
            Criterion criterion = compareCriterion(comparator, value);
            return new AndClause<>("type".equals(field) ? new TypeCriterion(criterion) : criterion);
        }

        private Criterion compareCriterion(org.talleto.aql.model.AqlComparatorEnum comparator, Object value) {
            return candidate -> {
                if (property) {
                    for (Map.Entry<String, Set<String>> entry : candidate.properties.entrySet()) {
                        if ("key".equals(field)) {
                            if (Comparison.test(comparator, entry.getKey(), value)) {
                                return true;
                            }
                        } else {
                            for (String v : entry.getValue()) {
                                if (Comparison.test(comparator, v, value)) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
                if (field.startsWith("release.")) {
                    return releasesOf(candidate).stream().anyMatch(release -> Comparison.test(comparator,
                            releaseValue(release), value));
                }
                return Comparison.test(comparator, fieldValue(candidate), value);
            };
        }

        /**
         * The release bundles that the item belongs to.
         */
        private static java.util.List<org.talleto.storage.db.bundle.model.DBArtifactsBundle> releasesOf(
                Candidate candidate) {
            org.talleto.storage.db.bundle.dao.ArtifactBundlesDao dao = org.talleto.api.context.ContextHelper.get()
                    .beanForType(org.talleto.storage.db.bundle.dao.ArtifactBundlesDao.class);
            String repoPath = candidate.repo + "/" + (".".equals(candidate.path) || candidate.path.isEmpty()
                    ? candidate.name : candidate.path + "/" + candidate.name);
            java.util.List<org.talleto.storage.db.bundle.model.DBArtifactsBundle> releases = new ArrayList<>();
            try {
                for (org.talleto.storage.db.bundle.model.BundleNode node : dao.getBundleNodesUnder(repoPath)) {
                    if (node.getRepoPath().equals(repoPath) && dao.getArtifactsBundle(node.getBundleId()) != null) {
                        releases.add(dao.getArtifactsBundle(node.getBundleId()));
                    }
                }
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
            return releases;
        }

        private Object releaseValue(org.talleto.storage.db.bundle.model.DBArtifactsBundle release) {
            switch (field) {
                case "release.name":
                    return release.getName();
                case "release.version":
                    return release.getVersion();
                default:
                    return release.getType().name();
            }
        }

        private Object fieldValue(Candidate candidate) {
            switch (field) {
                case "repo":
                    return candidate.repo;
                case "path":
                    return candidate.path;
                case "name":
                    return candidate.name;
                case "depth":
                    return candidate.depth;
                case "size":
                    return candidate.size;
                case "created":
                    return candidate.created;
                case "modified":
                    return candidate.modified;
                case "type":
                    return candidate.type;
                case "sha1Actual":
                case "sha1Original":
                    return candidate.sha1;
                case "md5Actual":
                    return candidate.md5;
                case "sha256":
                    return candidate.sha2;
                case "itemId":
                    return org.talleto.storage.fs.NodeIds.of(org.talleto.repo.RepoPathFactory.create(candidate.repo,
                            ".".equals(candidate.path) || candidate.path.isEmpty() ? candidate.name
                                    : candidate.path + "/" + candidate.name));
                default:
                    return null;
            }
        }
    }

    /**
     * The property field: its key and value, and a criterion on one property (key and value together).
     */
    public static class PropertyField {

        public AqlField key() {
            return new AqlField("key", true);
        }

        public AqlField value() {
            return new AqlField("value", true);
        }

        public Criterion property(String key, org.talleto.aql.model.AqlComparatorEnum comparator, Object value) {
            return candidate -> {
                Set<String> values = candidate.properties.get(key);
                if (values == null) {
                    return false;
                }
                return values.stream().anyMatch(v -> Comparison.test(comparator, v, value));
            };
        }
    }

    static final class Comparison {
        private Comparison() {
        }

        static boolean test(org.talleto.aql.model.AqlComparatorEnum comparator, Object actual, Object expected) {
            if (actual == null) {
                return comparator == org.talleto.aql.model.AqlComparatorEnum.notEquals;
            }
            switch (comparator) {
                case equals:
                    return compare(actual, expected) == 0;
                case notEquals:
                    return compare(actual, expected) != 0;
                case greater:
                    return compare(actual, expected) > 0;
                case greaterEquals:
                    return compare(actual, expected) >= 0;
                case less:
                    return compare(actual, expected) < 0;
                case lessEquals:
                    return compare(actual, expected) <= 0;
                case matches:
                    return glob(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
                case notMatches:
                    return !glob(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
                default:
                    return false;
            }
        }

        private static int compare(Object actual, Object expected) {
            if (actual instanceof Number) {
                long e = expected instanceof java.util.Date ? ((java.util.Date) expected).getTime()
                        : Long.parseLong(String.valueOf(expected));
                return Long.compare(((Number) actual).longValue(), e);
            }
            return String.valueOf(actual).compareTo(String.valueOf(expected));
        }

        /**
         * AQL wildcards: "*" any characters, "?" one character.
         */
        private static java.util.regex.Pattern glob(String pattern) {
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL);
        }
    }
}
