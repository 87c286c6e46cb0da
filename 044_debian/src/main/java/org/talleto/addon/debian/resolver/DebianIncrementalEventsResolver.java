/*
 * Turns a single artifact change into Debian index calculation events, using the artifact's
 * deb.distribution, deb.component and deb.architecture properties. resolve runs three steps
 * against one shared result set. Changes other than DELETE produce events of their own type for
 * every coordinate in the new properties, and DELETE produces DELETE events. OVERRIDE with earlier
 * properties also adds DELETE events for the coordinates the artifact lost. ADD events also queue
 * forced events for configured architectures whose Packages file does not exist yet, checked
 * through the repository service.
 */
package org.talleto.addon.debian.resolver;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.addon.debian.DebianUtils;
import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.addon.debian.index.DebianIndexEventType;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.md.PropertiesInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DebianIncrementalEventsResolver {
    private static final Logger log = LoggerFactory.getLogger( DebianIncrementalEventsResolver.class );

    public static Set<DebianCalculationEvent> resolve(FileInfo artifact, @Nullable PropertiesInfo beforeProps,
            PropertiesInfo afterProps, DebianIndexEventType eventType) {
        // Without current properties no coordinates are known, so an empty set is returned and
        // nothing is recalculated.
        if (afterProps == null) {
            if (log.isWarnEnabled()) {
                log.warn("Can't resolve coordinates for debian artifact {}, no properties were given.", artifact.getRepoPath().toPath());
            }
            return Sets.newHashSet();
        }

        if (log.isDebugEnabled()) {
            log.debug("Resolving calculation events (incoming event type '{}') for artifact {}," +
                            (beforeProps != null ? " [props before deployment --> " + beforeProps.entries() + "]" : "") +
                            " with props {}.", eventType, artifact, afterProps.entries());
        }

        Set<DebianCalculationEvent> events = Sets.newHashSet();
        // Each step checks the event type itself and does nothing for types it does not handle, so
        // all three run in this order for every type and only add to the shared set.
        createAddedEvents(artifact, afterProps, eventType, events);
        createDeletedEvents(artifact, afterProps, eventType, events);
        createDeleteEventsForOverride(artifact, beforeProps, afterProps, eventType, events);

        log.debug("Resolved events: '{}'", events);
        return events;
    }

    private static void createAddedEvents(FileInfo artifact, PropertiesInfo properties, DebianIndexEventType eventType,
            Set<DebianCalculationEvent> result) {
        // DELETE is left to createDeletedEvents. Any other type, OVERRIDE included, lists the
        // artifact at its current coordinates, and a missing property becomes an empty set that
        // yields no events.
        if (DebianIndexEventType.DELETE == eventType) {
            return;
        }

        createEventsForType(artifact,
                Optional.ofNullable(properties.get("deb.distribution")).orElse(new HashSet<>()),
                Optional.ofNullable(properties.get("deb.component")).orElse(new HashSet<>()),
                Optional.ofNullable(properties.get("deb.architecture")).orElse(new HashSet<>()),
                eventType, result);
    }

    private static void createDeletedEvents(FileInfo artifact,
            PropertiesInfo afterProps, DebianIndexEventType eventType, Set<DebianCalculationEvent> result) {
        if (DebianIndexEventType.DELETE == eventType) {
            createEventsForType(
                    artifact,
                    Optional.ofNullable(afterProps.get("deb.distribution")).orElse(new HashSet<>()),
                    afterProps.get("deb.component"),
                    afterProps.get("deb.architecture"),
                    eventType, result
            );
        }
    }

    /**
     * Each coordinate kind is handled on its own: the values lost for one kind are crossed with
     * all earlier values of the other two. For example, before focal/main/amd64 and after
     * focal/main/arm64 give architecture delta {amd64}, which yields one DELETE for
     * focal/main/amd64. The empty distribution and component deltas add nothing.
     */
    public static void createDeleteEventsForOverride(FileInfo artifact, @Nullable PropertiesInfo beforeProps,
            PropertiesInfo afterProps, DebianIndexEventType eventType, Set<DebianCalculationEvent> result) {
        if (DebianIndexEventType.OVERRIDE == eventType && beforeProps != null) {
            Set<String> distributionDelta = getBeforeDelta(beforeProps, afterProps, "deb.distribution");
            Set<String> componentDelta = getBeforeDelta(beforeProps, afterProps, "deb.component");
            Set<String> architectureDelta = getBeforeDelta(beforeProps, afterProps, "deb.architecture");

            // delete before, if something change (overridden value)
            // for distribution
            createEventsForType(artifact, distributionDelta, beforeProps.get("deb.component"), beforeProps.get(
                    "deb.architecture"), DebianIndexEventType.DELETE, result);

            // for component
            createEventsForType(
                    artifact,
                    Optional.ofNullable(beforeProps.get("deb.distribution")).orElse(new HashSet<>()),
                    componentDelta,
                    beforeProps.get("deb.architecture"),
                    DebianIndexEventType.DELETE,
                    result
            );

            // for architecture
            createEventsForType(
                    artifact,
                    Optional.ofNullable(beforeProps.get("deb.distribution")).orElse(new HashSet<>()),
                    beforeProps.get("deb.component"),
                    architectureDelta,
                    DebianIndexEventType.DELETE,
                    result
            );
        }
    }

    /**
     * Returns the values present before but not after, and an empty set when there are no earlier
     * properties. For example, before {main, contrib} and after {main} give {contrib}.
     */
    public static Set<String> getBeforeDelta(@Nullable PropertiesInfo beforeProps, PropertiesInfo afterProps, String key) {
        Set<String> delta = Sets.newHashSet();

        if (beforeProps != null) {
            delta = getPropValues(beforeProps, key).stream()
                    .filter(coordinate -> !getPropValues(afterProps, key).contains(coordinate))
                    .collect(Collectors.toSet());
        }

        return delta;
    }

    /**
     * The mirror of getBeforeDelta: it returns the values the change added, and is also empty when
     * beforeProps is null.
     */
    public static Set<String> getAfterDelta(@Nullable PropertiesInfo beforeProps, PropertiesInfo afterProps, String key){
        Set<String> delta = Sets.newHashSet();

        if(beforeProps != null) {
            delta = getPropValues(afterProps, key).stream()
                    .filter(coordinate -> !getPropValues(beforeProps, key).contains(coordinate))
                    .collect(Collectors.toSet());
        }

        return delta;
    }

    /**
     * Null properties and a missing key both read as an empty set.
     */
    private static Set<String> getPropValues(@Nullable PropertiesInfo props, String propKey) {
        return props != null ? Optional.ofNullable(props.get(propKey)).orElse(Sets.newHashSet()) : Sets.newHashSet();
    }

    /**
     * Emits the full cross product of the three sets, all tagged with the artifact's repo key and
     * the given type. For example, 2 distributions, 1 component and 3 architectures produce 6
     * events.
     */
    public static void createEventsForType(FileInfo artifact, Set<String> distributions, Set<String> components,
            Set<String> architectures, DebianIndexEventType eventType, Set<DebianCalculationEvent> result) {
        String repoKey = artifact.getRepoKey();

        for (String distribution : distributions) {
            for (String component : components) {
                for (String architecture : architectures) {
                    result.add(new DebianCalculationEvent(repoKey, distribution, component, architecture, artifact, eventType));
                }

                // on add, also create forced events for forced architectures that have no Packages file yet
                if (DebianIndexEventType.ADD.equals(eventType)) {
                    // Runs once per distribution-component pair, even when the architecture set is
                    // empty, and only for ADD, not for OVERRIDE.
                    result.addAll(getForcedEventIfNeeded(repoKey, distribution, component));
                }
            }
        }
    }

    /**
     * Forced architectures come from DebianUtils, and any that already has a Packages file gets no
     * forced event.
     */
    private static Set<DebianCalculationEvent> getForcedEventIfNeeded(String repoKey, String distribution, String component) {
        Set<DebianCalculationEvent> events = Sets.newHashSet();

        for (String architecture : DebianUtils.getForcedArchitectures()) {
            if (!packagesFileExists(repoKey, distribution, component, architecture)) {
                events.add(DebianCalculationEvent.forced(repoKey, distribution, component, architecture));
            }
        }

        return events;
    }

    private static boolean packagesFileExists(String repoKey, String distribution, String component, String architecture) {
        // For distribution "focal", component "main" and architecture "amd64", this checks
        // dists/focal/main/binary-amd64/Packages in the repo.
        RepoPath packagesFilePath = RepoPathFactory.create(
                repoKey,
                String.join("/", "dists", distribution, component, "binary-" + architecture, "Packages")
        );

        return ContextHelper.get().beanForType(RepositoryService.class).exists(packagesFilePath);
    }
}
