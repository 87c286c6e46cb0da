/*
 * Serves NuGet feed queries from in-memory package objects through odata4j, replacing the base
 * producer's paging and ordering with NuGet rules. getEntitiesResponse filters the objects,
 * optionally counts them, sorts them with the NuGet version comparator and converts them to
 * OEntities. It then skips past a skip token, applies $skip and caps the page at 80 entries or a
 * smaller $top. When $top is absent and the page is cut, it emits a skip token for the next page.
 * Skip tokens are entity keys stripped of their Id= and Version= labels, compared by id ignoring
 * case and then by version.
 */
package org.talleto.addon.nuget.odata;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.core4j.Enumerable;
import org.core4j.Predicate1;
import org.talleto.addon.nuget.search.feed.Entry;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.expression.BoolCommonExpression;
import org.odata4j.expression.OrderByExpression;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.InlineCount;
import org.odata4j.producer.PropertyPathHelper;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;
import org.odata4j.producer.inmemory.InMemoryComplexTypeInfo;
import org.odata4j.producer.inmemory.InMemoryEdmGenerator;
import org.odata4j.producer.inmemory.InMemoryEntityInfo;
import org.odata4j.producer.inmemory.InMemoryEvaluation;
import org.odata4j.producer.inmemory.InMemoryProducer;
import org.odata4j.producer.inmemory.InMemoryTypeMapping;
import org.odata4j.producer.inmemory.PropertyModel;

public class NuGetInMemoryProducer extends InMemoryProducer {

    /**
     * Page size cap. A larger $top is lowered to this value, and a truncated page without $top
     * gets a skip token.
     */
    final static int DEFAULT_MAX_RESULTS = 80;


    public NuGetInMemoryProducer(String namespace) {
        super(namespace, DEFAULT_MAX_RESULTS);
    }

    @Override
    protected InMemoryEdmGenerator newEdmGenerator(String namespace,
                                                   InMemoryTypeMapping typeMapping,
                                                   String idPropName,
                                                   Map<String, InMemoryEntityInfo<?>> eis,
                                                   Map<String, InMemoryComplexTypeInfo<?>> complexTypesInfo) {

        return new NuGetInMemoryEdmGenerator(namespace, getContainerName(), typeMapping, idPropName, eis, complexTypesInfo);
    }

    /**
     * odata4j 0.7.0 finds an entity's registration by its exact class; the packages here implement the registered
     * PackageEntityV2.
     */
    @Override
    protected InMemoryEntityInfo<?> findEntityInfoForClass(Class<?> clazz) {
        InMemoryEntityInfo<?> info = super.findEntityInfoForClass(clazz);
        // Falls back to the PackageEntityV2 registration only when the exact class is unregistered
        // and is a PackageEntityV2 subtype. Any other unregistered class still yields null.
        return info != null || !PackageEntityV2.class.isAssignableFrom(clazz) ? info
                : super.findEntityInfoForClass(PackageEntityV2.class);
    }

    @Override
    protected OEntity toOEntity(EdmEntitySet ees, Object obj, PropertyPathHelper pathHelper) {
        return super.toOEntity(ees, obj, pathHelper);
    }

    @Override
    protected EntitiesResponse getEntitiesResponse(final RequestContext rc,
                                                   final EdmEntitySet targetEntitySet, Enumerable<Object> objects,
                                                   PropertyModel propertyModel) {
        QueryInfo queryInfo = rc.getQueryInfo();

        // The filter runs first, so the inline count below covers filtered results only.
        if (queryInfo != null && queryInfo.filter != null)
            objects = objects.where(filterToPredicate(queryInfo.filter, propertyModel));

        Integer inlineCount = null;
        if (queryInfo != null && queryInfo.inlineCount == InlineCount.ALLPAGES) {
            // The filtered sequence is turned into a list, so counting it does not use up the lazy
            // sequence and later steps read the same items.
            objects = Enumerable.create(objects.toList()); // cache
            inlineCount = objects.count();
        }

        // Sorting happens before conversion because orderBy evaluates its expressions on the raw
        // objects.
        if (queryInfo != null && queryInfo.orderBy != null)
            objects = orderBy(objects, queryInfo.orderBy, propertyModel);

        Enumerable<OEntity> entities = objects
                .select(input -> toOEntity(targetEntitySet, input, rc.getPathHelper()));

        // Ordering used for skip tokens: first by id ignoring case, then by NuGet version. For
        // example, ('Foo', '1.0') sorts before ('foo', '2.0'), because the ids compare equal and
        // the versions decide.
        Comparator<SkipTokenTuple> comp = (pkg1, pkg2) -> {

            int i = pkg1.getId().toLowerCase().compareTo(pkg2.getId().toLowerCase());
            if (i != 0) return i;

            return NugetVersionComparator.getComparator().compare(pkg1.getVersion(), pkg2.getVersion());
        };

        if (queryInfo != null && queryInfo.skipToken != null) {
            // This Boolean is here just because, to do skipWhile you have to return true/false in the closure.
            // So we use the boolean as state to record whether we've found the not-skipped items or not yet.
            final Boolean[] skipping = {true};
            entities = entities.skipWhile(entity -> {
                if (skipping[0]) {
                    String skipToken = sanitizeSkipToken(entity.getEntityKey());
                    // Skipping stops at the first entity that sorts strictly after the token, so
                    // an entity equal to the token is dropped too. From that point on, entities
                    // are kept even if they sort lower.
                    if (comp.compare(new SkipTokenTuple(queryInfo.skipToken), new SkipTokenTuple(skipToken)) < 0) {
                        skipping[0] = false;
                        return false;
                    }
                    return true;
                } else {
                    return true;
                }
            });
        }

        // $skip counts from the first entity past the skip token.
        if (queryInfo != null && queryInfo.skip != null)
            entities = entities.skip(queryInfo.skip);

        String skipToken = null;

        int limit = DEFAULT_MAX_RESULTS;
        // $top can only lower the cap: $top=200 still yields at most 80 entries, while $top=10
        // yields 10.
        if (queryInfo != null && queryInfo.top != null && queryInfo.top < limit) limit = queryInfo.top;
        List<OEntity> entitiesList = entities.toList();

        // A skip token is produced only when more entries than the limit remain and the request
        // had no $top. Exactly 80 remaining entries return no token.
        if (entitiesList.size() > limit) {
            entitiesList = Enumerable.create(entitiesList).take(limit).toList();
            if (queryInfo != null && queryInfo.top == null) {
                // The last entry of the truncated page becomes the token, so the next request
                // resumes right after it.
                OEntityKey entityKey = Enumerable.create(entitiesList).last().getEntityKey();
                skipToken = entitiesList.isEmpty() ? null : sanitizeSkipToken(entityKey);
            }
        }

        // Entries with a blank title get the package id as their title
        for (OEntity qEntity : entitiesList) {
            // Titles are changed in place on each entity's Entry extension before the response is
            // built.
            Entry entry = qEntity.findExtension(Entry.class);
            if (StringUtils.isBlank(entry.getTitle())) {
                entry.setTitle(entry.getActualId());
            }
        }
        // inlineCount stays null unless allpages counting was requested, and skipToken stays null
        // unless a page without $top was truncated.
        return Responses.entities(entitiesList, targetEntitySet, inlineCount, skipToken);
    }

    private String sanitizeSkipToken(OEntityKey entityKey) {
        // Removes the Id= and Version= labels from the key string, leaving only the key values.
        String key = entityKey.toKeyStringWithoutParentheses();
        return StringUtils.replaceEach(key, new String[]{"Id=", "Version="}, new String[]{"", ""});
    }

    private Enumerable<Object> orderBy(Enumerable<Object> iter, List<OrderByExpression> orderBys,
                                       final PropertyModel properties) {
        // One comparator instance serves every sort key; it reads the semver setting once, when
        // constructed.
        NugetVersionComparator comparator = new NugetVersionComparator();

        // Keys are applied from last to first so that the first $orderby key ends up as the
        // primary order. This relies on each sort keeping the earlier order among ties.
        for (final OrderByExpression orderBy : Enumerable.create(orderBys).reverse()) {
            iter = iter.orderBy((Object o1, Object o2) -> {
                Comparable lhs = (Comparable) InMemoryEvaluation.evaluate(orderBy.getExpression(), o1, properties);
                Comparable rhs = (Comparable) InMemoryEvaluation.evaluate(orderBy.getExpression(), o2, properties);
                // Every key is compared as text through the NuGet version comparator rather than
                // by its own type, and the sign is flipped for descending order.
                return (orderBy.getDirection() == OrderByExpression.Direction.ASCENDING ? 1 : -1) * comparator.compare(lhs.toString(), rhs.toString());
            });
        }

        return iter;
    }

    private static Predicate1<Object> filterToPredicate(final BoolCommonExpression filter, final PropertyModel properties) {
        // Evaluates the OData filter expression against each raw object through the property
        // model.
        return input -> InMemoryEvaluation.evaluate(filter, input, properties);
    }
}
