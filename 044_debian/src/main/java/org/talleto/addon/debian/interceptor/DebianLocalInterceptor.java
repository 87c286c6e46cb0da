/*
 * Keeps Debian index metadata in step with storage changes to `.deb` files in local repositories
 * that have Debian support enabled. Such changes are creates, deletes, moves, copies and edits of
 * the coordinate properties `deb.distribution`, `deb.component` and `deb.architecture`. Each
 * handler first filters with `isDebianPackage` and `shouldCalculate`, then turns the change into
 * `DebianCalculationEvent`s. It builds them through `resolve` or `resolvePropertyChangeEvents` and
 * passes them to `debianService.calculateMetadataOnStorageEvent`. The before-hooks on existing
 * files call `markOriginalProperties` so the matching after-hooks can compare old and new
 * coordinates. Packages index files in Debian repositories get only a `sha256` property, and a
 * finished repository import triggers one full recalculation.
 */
package org.talleto.addon.debian.interceptor;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.addon.debian.DebianService;
import org.talleto.addon.debian.DebianUtils;
import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.addon.debian.index.DebianIndexEventType;
import org.talleto.addon.debian.resolver.DebianIncrementalEventsResolver;
import org.talleto.addon.debian.resolver.DebianTrivialPathResolver;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.md.PropertiesInfo;
import org.talleto.mime.DebianNaming;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A storage interceptor used for indexing of debian deployments
 *
 */
public class DebianLocalInterceptor extends StorageInterceptorAdapter implements StorageAggregationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(DebianLocalInterceptor.class);

    @Autowired
    private DebianService debianService;

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private PropertiesService propertiesService;


    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // Only mutable files are handled, because both branches write properties back to the file
        // and read its original-properties snapshot.
        if (!(fsItem instanceof MutableVfsFile)) {
            return;
        }
        MutableVfsFile file = (MutableVfsFile) fsItem;
        RepoPath path = file.getRepoPath();
        if (isDebianPackage(file)) {
            afterDebianCreate(file, path);
        } else if (isPackagesFile(file)) {
            afterPackagesCreate(file, path);
        }
    }

    /**
     * Calculation runs if either the new or the pre-change properties qualify, so a redeploy that
     * strips the coordinates still yields events. `beforeProps` is null when `beforeCreate` marked
     * no snapshot, as for a first deploy. `isOriginallyNew` picks ADD for a first deploy and
     * OVERRIDE for a redeploy over an existing file.
     */
    private void afterDebianCreate(MutableVfsFile file, RepoPath path)
    {
        Properties currentProps = file.getProperties(); // The properties that arrived with the deployment
        PropertiesInfo beforeProps = file.isOriginalPropertiesAvailable() ? file.getOriginalProperties() :
                null; // The properties before the change
        if (shouldCalculate(path, currentProps) || shouldCalculate(path, beforeProps)) {
            if (log.isDebugEnabled()) {
                log.debug("Deployment of artifact at {} is being handled by the Debian interceptor.", path.toPath());
            }
            debianService.forceCacheUpdate(path, true);
            // The checksum is stored on the file before `resolve` runs, so the property set handed
            // to the resolver already contains `sha256`.
            currentProps.put("sha256", file.getSha2());
            file.setProperties(currentProps);
            Set<DebianCalculationEvent> events = resolve(file.getInfo(), beforeProps, currentProps,
                    file.isOriginallyNew() ? DebianIndexEventType.ADD : DebianIndexEventType.OVERRIDE);
            debianService.calculateMetadataOnStorageEvent(events, true);
        }
    }

    /**
     * Packages index files cause no metadata calculation; they only get their SHA-256 stored as
     * the `sha256` property.
     */
    private void afterPackagesCreate(MutableVfsFile file, RepoPath path)
    {
        Properties currentProps = file.getProperties();
        if (log.isDebugEnabled()) {
            log.debug("Adding sha256 to Packages file at {}", path.toPath());
        }
        currentProps.put("sha256", file.getSha2());
        file.setProperties(currentProps);
    }

    /**
     * The snapshot is taken only for a package that already existed, since `afterDebianCreate`
     * needs its former coordinates to work out what an override removes; a new file has none.
     */
    @Override
    public void beforeCreate(VfsItem fsItem, MutableStatusHolder statusHolder) {
        if (!isDebianPackage(fsItem)) {
            return;
        }
        if (shouldCalculate(fsItem.getRepoPath(), fsItem.getProperties())) {
            MutableVfsFile mutableFile = (MutableVfsFile) fsItem;
            if (!mutableFile.isOriginallyNew()) {
                mutableFile.markOriginalProperties();
            }
        }
    }


    /**
     * Properties are still readable on the deleted item here, and they tell which distribution,
     * component and architecture entries must drop the package.
     */
    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (!isDebianPackage(fsItem)) {
            return;
        }
        Properties properties = fsItem.getProperties();
        if (shouldCalculate(fsItem.getRepoPath(), properties)) {
            log.trace("Deletion of artifact {} is being handled by the Debian interceptor.", fsItem.getRepoPath()
                    .toPath());
            handleDelete(fsItem.getRepoPath(), ((VfsFile) fsItem).getInfo(), properties);
        }
    }

    /**
     * Runs while the target still holds its old content, so its properties can still be read to
     * emit OVERRIDE events for a file the move will overwrite.
     */
    @Override
    public void beforeMove(VfsItem sourceItem, RepoPath targetRepoPath, MutableStatusHolder statusHolder,
            Properties properties) {
        handleFileOverrideIfNeeded(sourceItem, targetRepoPath);
    }

    /**
     * The target is indexed as a plain ADD with no before-properties, then the source is removed
     * as a DELETE. A move therefore produces both an add and a delete calculation, even within one
     * repository.
     */
    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        if (isDebianPackage(targetItem)) {
            Properties targetProperties = targetItem.getProperties();
            if (shouldCalculate(targetItem.getRepoPath(), targetProperties)) {
                debianService.forceCacheUpdate(targetItem.getRepoPath(), true);
                Set<DebianCalculationEvent> events = resolve(((VfsFile) targetItem).getInfo(), null, targetProperties,
                        DebianIndexEventType.ADD);
                debianService.calculateMetadataOnStorageEvent(events, true);
            }
        }

        if (isDebianPackage(sourceItem)) {
            Properties sourceProperties = sourceItem.getProperties();
            if (shouldCalculate(sourceItem.getRepoPath(), sourceProperties)) {
                handleDelete(sourceItem.getRepoPath(), ((VfsFile) sourceItem).getInfo(), sourceProperties);
            }
        }
    }

    /**
     * Same target handling as `afterMove`, but the source stays in place, so no delete events are
     * produced for it.
     */
    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        if (isDebianPackage(targetItem)) {
            Properties targetProperties = targetItem.getProperties();
            if (shouldCalculate(targetItem.getRepoPath(), targetProperties)) {
                debianService.forceCacheUpdate(targetItem.getRepoPath(), true);
                Set<DebianCalculationEvent> events = resolve(((VfsFile) targetItem).getInfo(), null, targetProperties,
                        DebianIndexEventType.ADD);
                debianService.calculateMetadataOnStorageEvent(events, true);
            }
        }
    }

    /**
     * Snapshots only existing files and only for coordinate keys, giving `afterPropertyCreate` the
     * old values to diff against.
     */
    @Override
    public void beforePropertyCreate(VfsItem fsItem, MutableStatusHolder statusHolder, String key, String... values) {
        if (fsItem instanceof MutableVfsFile
                && !((MutableVfsFile) fsItem).isOriginallyNew()
                && coordinatePropertyChanged(key)) {
            ((MutableVfsFile) fsItem).markOriginalProperties();
        }
    }

    @Override
    public void afterPropertyCreate(VfsItem fsItem, MutableStatusHolder statusHolder, String key, String... values) {
        if (fsItem instanceof MutableVfsFile) {
            MutableVfsFile file = (MutableVfsFile) fsItem;
            // Without a snapshot from `beforePropertyCreate` no delta can be computed, so the
            // change is ignored.
            if (!file.isOriginallyNew() && file.isOriginalPropertiesAvailable() && coordinatePropertyChanged(key)) {
                //old properties should be available
                PropertiesInfo originalProperties = file.getOriginalProperties();
                //copy actual properties (it is just keys and values with no modifications)
                Properties newProps = new PropertiesImpl();
                // `newProps` holds only the changed key. For example, an old `deb.distribution` of
                // {xenial, bionic} set to {bionic, focal} gives additions {focal}, which become
                // ADD events, and deletions {xenial}, which become DELETE events.
                newProps.putAll(key, values);
                //get all values that appear only in the new props
                Set<String> additions = DebianIncrementalEventsResolver.getAfterDelta(originalProperties, newProps,
                        key);
                //get all values that appear only in the old props
                Set<String> deletions = DebianIncrementalEventsResolver.getBeforeDelta(originalProperties, newProps,
                        key);
                Set<DebianCalculationEvent> events = Sets.newHashSet();
                if (CollectionUtils.notNullOrEmpty(additions)) {
                    events.addAll(resolvePropertyChangeEvents(file, key, additions, DebianIndexEventType.ADD));
                }
                if (CollectionUtils.notNullOrEmpty(deletions)) {
                    events.addAll(resolvePropertyChangeEvents(file, key, deletions, DebianIndexEventType.DELETE));
                }
                debianService.calculateMetadataOnStorageEvent(events, true);
            }
        }
    }


    /**
     * Runs before removal, so the key's current values can still be read and turned into DELETE
     * events. The `shouldCalculate` filter is applied inside `resolvePropertyChangeEvents`.
     */
    @Override
    public void beforePropertyDelete(VfsItem fsItem, MutableStatusHolder statusHolder, String key) {
        if (fsItem instanceof MutableVfsFile && coordinatePropertyChanged(key)) {
            Set<DebianCalculationEvent> events = resolvePropertyChangeEvents((MutableVfsFile) fsItem, key,
                    fsItem.getProperties().get(key), DebianIndexEventType.DELETE);
            debianService.calculateMetadataOnStorageEvent(events, true);
        }
    }

    /**
     * An import triggers one recalculation of the whole repository rather than per-item events;
     * repositories of other types are skipped.
     */
    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(rootRepoPath.getRepoKey());
        if (descriptor != null && descriptor.getType().equals(RepoType.Debian)) {
            addonsManager.addonByType(DebianAddon.class).recalculateAll(descriptor, null, false);
        }
    }

    /**
     * Returns false only when coordinates are incomplete and the repository uses automatic layout.
     * Trivial-layout repositories always calculate, because their events come from the path
     * resolver and not from properties. Example: an automatic-layout file with only distribution
     * and component set is skipped.
     */
    private boolean shouldCalculate(RepoPath path, PropertiesInfo properties) {
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(path.getRepoKey());
        if (!coordinatesPropertiesExist(properties) && DebianUtils.isRepoAutomaticLayout(descriptor)) {
            log.trace("Skipping debian calculation on path {}: Insufficient Properties {}", path.toPath(), properties);
            return false;
        }
        return true;
    }

    private boolean isDebianPackage(VfsItem item) {
        if (item != null && item.isFile()) {
            return isDebianPackage(item.getRepoKey(), item.getPath());
        }
        return false;
    }

    /**
     * The extension test ignores case, so `pkg.DEB` matches, and it runs before the descriptor
     * lookup.
     */
    private boolean isDebianPackage(String repoKey, String path) {
        if (!path.toLowerCase().endsWith(".deb")) {
            return false;
        }
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(repoKey);
        return DebianUtils.isEnableDebianSupport(descriptor);
    }


    /**
     * Calculates debian change events for a new, altered or removed property. The events are than
     * processed by the event manager and metadata calculation is performed
     *
     * @param file      File original change
     * @param propName  Altered property key
     * @param values    Altered values
     * @param eventType Type of the events to create
     */
    private Set<DebianCalculationEvent> resolvePropertyChangeEvents(MutableVfsFile file, String propName,
            Set<String> values, DebianIndexEventType eventType) {
        // The changed key takes the given `values`, while the other two coordinates come from the
        // stored properties. The gate uses the stored properties, so in automatic layout all three
        // stored coordinates must be present. A null distribution set becomes empty, while a null
        // component or architecture set is passed on as null.
        Properties properties = file.getProperties();
        Set<DebianCalculationEvent> events = Sets.newHashSet();
        if (shouldCalculate(file.getRepoPath(), properties)) {
            Set<String> distributions = Optional.ofNullable(
                    "deb.distribution".equals(propName) ? values : properties.get("deb.distribution")).orElse(new HashSet<>());
            Set<String> components = "deb.component".equals(propName) ? values : properties.get(
                    "deb.component");
            Set<String> architectures = "deb.architecture".equals(propName) ? values : properties
                    .get("deb.architecture");
            DebianIncrementalEventsResolver.createEventsForType(file.getInfo(), distributions, components,
                    architectures, eventType, events);
        }
        return events;
    }

    /**
     * Handles deletion of debian file that is overridden by a move
     *
     * @param sourceItem File moved
     * @param targetRepoPath File overridden
     */
    private void handleFileOverrideIfNeeded(VfsItem sourceItem, RepoPath targetRepoPath) {
        // A `getFileInfo` failure is taken to mean the target does not exist, so nothing is
        // overridden and no events are produced.
        if (!isDebianPackage(targetRepoPath.getRepoKey(), targetRepoPath.getPath())) {
            return;
        }
        FileInfo targetInfo;
        try {
            targetInfo = repoService.getFileInfo(targetRepoPath);
        } catch (Exception e) {
            log.debug("", e); // file doesn't exist, no override is made
            return;
        }
        Properties targetProperties = propertiesService.getProperties(targetRepoPath);
        if (shouldCalculate(targetRepoPath, targetProperties)) {
            Set<DebianCalculationEvent> events = Sets.newHashSet();
            // Delete events come from comparing the overwritten target's properties with those the
            // moved source brings.
            DebianIncrementalEventsResolver.createDeleteEventsForOverride(targetInfo, targetProperties,
                    sourceItem.getProperties(), DebianIndexEventType.OVERRIDE, events);
            debianService.calculateMetadataOnStorageEvent(events, true);
        }
    }

    /**
     * A cache refresh for the path comes before the DELETE events are resolved from the item's
     * last known properties.
     */
    private void handleDelete(RepoPath path, FileInfo info, Properties properties) {
        debianService.forceCacheUpdate(path, true);
        Set<DebianCalculationEvent> events = resolve(info, null, properties, DebianIndexEventType.DELETE);
        debianService.calculateMetadataOnStorageEvent(events, true);
    }

    /**
     * Null property sets are replaced by empty ones so the resolvers never see null. Automatic
     * layout yields incremental events from the before/after diff. Any other layout yields the
     * trivial resolver's events for the repository key, and that branch ignores both property
     * sets.
     */
    private Set<DebianCalculationEvent> resolve(FileInfo info, PropertiesInfo beforeProps, Properties currentProps,
            DebianIndexEventType eventType) {
        beforeProps = Optional.ofNullable(beforeProps).orElse(InfoFactoryHolder.get().createProperties());

        currentProps = Optional.ofNullable(currentProps).orElse(InfoFactoryHolder.get().createProperties());
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(info.getRepoKey());
        Set<DebianCalculationEvent> events;
        if (DebianUtils.isRepoAutomaticLayout(descriptor)) {
            events = DebianIncrementalEventsResolver.resolve(info, beforeProps, currentProps, eventType);
        } else {
            events = DebianTrivialPathResolver.resolve(info.getRepoKey(), null);
        }
        return events;
    }

    /**
     * @param item A VfsItem
     * @return True if this is a Packages item
     */
    private boolean isPackagesFile(VfsItem item) {
        // Unlike `isDebianPackage`, this checks that the repository type is Debian rather than the
        // Debian-support flag.
        if (item.isFile()) {
            RepoPath repoPath = item.getRepoPath();
            if (DebianNaming.isPackagesIndex(repoPath.getName())) {
                String repoKey = repoPath.getRepoKey();
                RepoDescriptor repoDescriptor = repoService.localRepoDescriptorByKey(repoKey);
                return repoDescriptor != null && RepoType.Debian.equals(repoDescriptor.getType());
            }
        }
        return false;
    }

    /**
     * All three coordinates must be present and non-empty; null properties count as missing.
     */
    private boolean coordinatesPropertiesExist(PropertiesInfo properties) {
        return properties != null && CollectionUtils.notNullOrEmpty(properties.get("deb.distribution"))
                && CollectionUtils.notNullOrEmpty(properties.get("deb.component"))
                && CollectionUtils.notNullOrEmpty(properties.get("deb.architecture"));
    }


    private boolean coordinatePropertyChanged(String propKey) {
        return propKey.equals("deb.distribution") ||
                propKey.equals("deb.component") ||
                propKey.equals("deb.architecture");
    }
}
