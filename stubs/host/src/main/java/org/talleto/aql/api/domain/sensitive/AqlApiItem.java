// Stand-in for the server core: an AQL query for stored items, with criteria on their repository, path and name.
package org.talleto.aql.api.domain.sensitive;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.result.rows.AqlItem;

public class AqlApiItem extends AqlApiElement {

    public static AqlApiItem create() {
        return new AqlApiItem();
    }

    @SafeVarargs
    public static Predicate<AqlItem> and(Predicate<AqlItem>... criteria) {
        return item -> Arrays.stream(criteria).allMatch(criterion -> criterion.test(item));
    }

    @SafeVarargs
    public static Predicate<AqlItem> or(Predicate<AqlItem>... criteria) {
        return item -> Arrays.stream(criteria).anyMatch(criterion -> criterion.test(item));
    }

    public static Field repo() {
        return new Field(AqlItem::getRepo);
    }

    public static Field path() {
        return new Field(AqlItem::getPath);
    }

    public static Field name() {
        return new Field(AqlItem::getName);
    }

    /**
     * A field of an item that a criterion compares.
     */
    public static class Field {
        private final Function<AqlItem, String> value;

        Field(Function<AqlItem, String> value) {
            this.value = value;
        }

        public Predicate<AqlItem> equal(String expected) {
            return item -> Objects.equals(value.apply(item), expected);
        }

        /**
         * A pattern with * for any characters and ? for one.
         */
        public Predicate<AqlItem> matches(String pattern) {
            String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
            return item -> value.apply(item) != null && value.apply(item).matches(regex);
        }
    }
}
