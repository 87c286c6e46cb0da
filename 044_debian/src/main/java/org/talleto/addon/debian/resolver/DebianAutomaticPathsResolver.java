/*
 * Rebuilds the full set of Debian index calculation events for a repository by discovering its
 * coordinates from item properties through AQL. resolve first collects every deb.distribution
 * value, then each distribution's deb.component values, then the deb.architecture values for each
 * distribution and component pair. It emits one event per distinct triple, each carrying the
 * optional passphrase. Queries run eagerly in that nested order, so a repo with D distributions
 * and P distribution-component pairs costs 1 + D + P queries.
 */
package org.talleto.addon.debian.resolver;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.talleto.aql.api.domain.sensitive.AqlApiProperty.create;
import static org.talleto.aql.api.domain.sensitive.AqlApiProperty.item;
import static org.talleto.aql.api.domain.sensitive.AqlApiProperty.key;
import static org.talleto.aql.api.domain.sensitive.AqlApiProperty.property;
import static org.talleto.aql.api.internal.AqlBase.and;
import static org.talleto.aql.api.internal.AqlBase.propertyResultFilter;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DebianAutomaticPathsResolver {
    private static final Logger log = LoggerFactory.getLogger( DebianAutomaticPathsResolver.class );

    /**
     * Null architecture values are filtered out, and events from every pair go into one set, so
     * equal events are kept once. For example, distribution "focal" with component "main" holding
     * "amd64" and "i386" yields two events for focal/main.
     */
    public static Set<DebianCalculationEvent> resolve(String repoKey, @Nullable String passphrase) {
        Set<DebianCalculationEvent> calcEvents = Sets.newHashSet();

        Set<String> distributions = getDistributions(repoKey);
        Multimap<String, String> distributionToComponents = getComponents(repoKey, distributions);
        distributionToComponents.entries().forEach(entry ->
                calcEvents.addAll(getArchitectures(repoKey, entry.getKey(), entry.getValue()).stream()
                        .filter(Objects::nonNull)
                        .map(arch -> new DebianCalculationEvent(repoKey, entry.getKey(), entry.getValue(), arch, passphrase))
                        .collect(Collectors.toSet()))
        );

        return calcEvents;
    }

    private static Set<String> getDistributions(String repoKey) {
        AqlService aqlService = getAqlService();

        // Matches the repo's items that carry deb.distribution and returns only that property's
        // rows, so the collected values are distribution names.
        AqlEagerResult< AqlProperty > repoDistProps = aqlService.executeQueryEager(create()
                .filter(and(
                        item().repo().equal( repoKey ),
                        key().equal("deb.distribution"),
                        propertyResultFilter(key().equal("deb.distribution"))
                )));

        Set<String> repoDists = getPropValuesFromResults(repoDistProps);

        if (log.isDebugEnabled()) {
            log.debug("Found distributions on repo {}: {}", repoKey, Arrays.toString(repoDists.toArray()));
        }
        return repoDists;
    }

    private static Multimap<String, String> getComponents(String repoKey, Set<String> distributions) {
        // HashMultimap stores each distribution-component pair once, even when many items share
        // it.
        Multimap<String, String> multimap = HashMultimap.create();

        for (String distribution : distributions) {
            // Restricts the query to items in this distribution and returns only their
            // deb.component rows.
            AqlEagerResult< AqlProperty > componentsResult = getAqlService().executeQueryEager(create()
                    .filter(and(
                            item().repo().equal( repoKey ),
                            property("deb.distribution", AqlComparatorEnum.equals, distribution),
                            propertyResultFilter( key().equal( "deb.component" ))
                    )));

            Set<String> distComps = getPropValuesFromResults(componentsResult);

            if (log.isDebugEnabled()) {
                log.debug("Found components for distribution {} in repo {}: {}",
                        distribution, repoKey, Arrays.toString(distComps.toArray()));
            }

            multimap.putAll(distribution, distComps);
        }

        return multimap;
    }

    private static Set<String> getArchitectures(String repoKey, String distribution, String component) {
        // Requires both the distribution and the component on the same item, so architectures from
        // other components of the same distribution are not mixed in.
        AqlEagerResult< AqlProperty > architecturesResult = getAqlService().executeQueryEager( create()
                .filter( and(
                        item().repo().equal( repoKey ),
                        property("deb.distribution", AqlComparatorEnum.equals, distribution),
                        property("deb.component", AqlComparatorEnum.equals, component),
                        propertyResultFilter( key().equal( "deb.architecture" ) ))
                ) );

        Set<String> componentArchs = getPropValuesFromResults(architecturesResult);

        if (log.isDebugEnabled()) {
            log.debug("Found architectures for distribution {}, component {} in repo {}: {}",
                    distribution, component, repoKey, Arrays.toString(componentArchs.toArray()));
        }

        return componentArchs;
    }

    /**
     * Null rows are skipped, and collecting into a set removes the repeated values that many items
     * sharing a coordinate produce.
     */
    private static Set<String> getPropValuesFromResults(AqlEagerResult<AqlProperty> aqlResult) {
        return aqlResult.getResults().stream()
                .filter(Objects::nonNull)
                .map(AqlProperty::getValue)
                .collect(Collectors.toSet());
    }

    /**
     * Looked up from the application context on every call instead of being held in a field.
     */
    private static AqlService getAqlService() {
        return ContextHelper.get().beanForType(AqlService.class);
    }
}
