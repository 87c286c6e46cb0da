// Stand-in for the server core: reads an item query in the query language's text, items.find({criteria}) (what follows
// the find is not read): each field of an object is a criterion, all must hold; "$and"/"$or" take a list of objects;
// a field is an item field (repo, path, name, type, depth, size, created, modified, sha256, actual_sha1, actual_md5)
// or "@<key>" for a property; its value is compared for equality, or an object of one comparison ($eq, $ne, $gt,
// $gte, $lt, $lte, $match, $nmatch: "*" and "?" wildcards).
package org.talleto.aql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;

public final class AqlTextQuery {

    private static final Map<String, String> FIELDS = Map.ofEntries(Map.entry("repo", "repo"),
            Map.entry("path", "path"), Map.entry("name", "name"), Map.entry("type", "type"),
            Map.entry("depth", "depth"), Map.entry("size", "size"), Map.entry("created", "created"),
            Map.entry("modified", "modified"), Map.entry("sha256", "sha256"), Map.entry("actual_sha1", "sha1Actual"),
            Map.entry("original_sha1", "sha1Original"), Map.entry("actual_md5", "md5Actual"));

    private static final Map<String, AqlComparatorEnum> COMPARATORS = Map.of("$eq", AqlComparatorEnum.equals,
            "$ne", AqlComparatorEnum.notEquals, "$gt", AqlComparatorEnum.greater,
            "$gte", AqlComparatorEnum.greaterEquals, "$lt", AqlComparatorEnum.less,
            "$lte", AqlComparatorEnum.lessEquals, "$match", AqlComparatorEnum.matches,
            "$nmatch", AqlComparatorEnum.notMatches);

    private AqlTextQuery() {
    }

    /**
     * @throws IllegalArgumentException when the text is no items.find query or its criteria can't be read
     */
    public static AqlApiItem parse(String text) {
        String query = text.trim();
        if (!query.startsWith("items.find(")) {
            throw new IllegalArgumentException("Only items.find(...) queries are supported: " + text);
        }
        int start = "items.find(".length();
        int end = closingParenthesis(query, start - 1);
        String criteria = query.substring(start, end).trim();
        AqlApiItem item = AqlApiItem.create();
        if (criteria.isEmpty()) {
            return item;
        }
        try {
            return item.filter(criteria(new ObjectMapper().readTree(criteria)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to parse query: " + e.getMessage(), e);
        }
    }

    private static int closingParenthesis(String query, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '"' && query.charAt(i - 1) != '\\') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unbalanced parentheses in query: " + query);
    }

    private static AqlBase.Criterion criteria(JsonNode node) {
        if (!node.isObject()) {
            throw new IllegalArgumentException("Expected an object of criteria but got: " + node);
        }
        List<AqlBase.Criterion> criteria = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            String name = field.getKey();
            if (name.equals("$and") || name.equals("$or")) {
                List<AqlBase.Criterion> clauses = new ArrayList<>();
                for (JsonNode clause : field.getValue()) {
                    clauses.add(criteria(clause));
                }
                AqlBase.Criterion[] array = clauses.toArray(new AqlBase.Criterion[0]);
                criteria.add(name.equals("$and") ? AqlBase.and(array) : AqlBase.or(array));
            } else {
                criteria.add(criterion(name, field.getValue()));
            }
        }
        return AqlBase.and(criteria.toArray(new AqlBase.Criterion[0]));
    }

    private static AqlBase.Criterion criterion(String field, JsonNode value) {
        AqlComparatorEnum comparator = AqlComparatorEnum.equals;
        JsonNode operand = value;
        if (value.isObject()) {
            if (value.size() != 1) {
                throw new IllegalArgumentException("Expected one comparison for " + field + " but got: " + value);
            }
            Map.Entry<String, JsonNode> comparison = value.fields().next();
            comparator = COMPARATORS.get(comparison.getKey());
            if (comparator == null) {
                throw new IllegalArgumentException("Unknown comparator " + comparison.getKey());
            }
            operand = comparison.getValue();
        }
        Object expected = operand.isNumber() ? (Object) operand.asLong() : operand.asText();
        if (field.startsWith("@")) {
            return AqlApiItem.property().property(field.substring(1), comparator, expected);
        }
        String itemField = FIELDS.get(field);
        if (itemField == null) {
            throw new IllegalArgumentException("Unknown field " + field);
        }
        return new AqlBase.AqlField(itemField, false).compare(comparator, expected);
    }
}
