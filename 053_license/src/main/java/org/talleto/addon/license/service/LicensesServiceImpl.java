/*
 * Keeps the licence catalogue in memory, loads it lazily from an XML file under the data folder,
 * and rewrites the whole file after each add, update, delete or import. It records the licences of
 * stored files as a multi-valued property and reads them back as catalogue entries. For one path,
 * it pairs each licence declared in the property with what a locator strategy extracts from the
 * file, producing one model per pairing. For a build, it finds each dependency by checksum and
 * runs the same per-path check. It then tags the models with the dependency's id, checksums and
 * scopes, filters them by the build's licence control, writes newly found licences back as
 * properties and logs a status per model.
 */
package org.talleto.addon.license.service;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.jalrenor.build.api.LicenseControl;
import org.jalrenor.build.api.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.addon.license.reader.LicencesReaderWriter;
import org.talleto.addon.license.strategy.LicenseLocatorStrategy;
import org.talleto.addon.license.strategy.LicenseLocatorStrategyCreator;
import org.talleto.addon.license.ui.build.ModuleFilterHelper;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.LicensesInfo;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.artifact.ChecksumSearchControls;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.md.Properties;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.util.CollectionUtils;

/**
 * The licence catalogue (kept as XML in the data folder) and the licences of stored files, kept as the
 * "artifactory.licenses" property.
 */
@Service
public class LicensesServiceImpl implements InternalLicensesService {

    private static final Logger log = LoggerFactory.getLogger(LicensesServiceImpl.class);

    static final String LICENSES_PROPERTY_SET = "artifactory";
    static final String LICENSES_PROPERTY = "licenses";
    /**
     * Gives "artifactory.licenses", the single key under which getPathLicensesByProps reads what
     * setLicensesOnRepoPath writes as set "artifactory", property "licenses".
     */
    static final String LICENSES_PROPERTY_KEY = LICENSES_PROPERTY_SET + "." + LICENSES_PROPERTY;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private SearchService searchService;

    @Autowired
    private AqlService aqlService;

    /**
     * Null until initLicensesInfo runs, either directly or on the first licenses() call; after
     * every assignment in this class, its licence list is non-null and mutable.
     */
    private LicensesInfo licensesInfo;

    @Override
    public synchronized void initLicensesInfo() {
        // A missing catalogue file gives an empty catalogue rather than an error.
        File file = catalogueFile();
        licensesInfo = file.exists() ? new LicencesReaderWriter().read(file) : new LicensesInfo();
        // Later code adds to, removes from and indexes into this list, so a null list is replaced
        // by an empty mutable one.
        if (licensesInfo.getLicenses() == null) {
            licensesInfo.setLicenses(Lists.newArrayList());
        }
    }

    /**
     * Loads on first use; because it is synchronized (and initLicensesInfo can re-enter the same
     * lock), two first callers cannot both load the file.
     */
    private synchronized LicensesInfo licenses() {
        if (licensesInfo == null) {
            initLicensesInfo();
        }
        return licensesInfo;
    }

    private File catalogueFile() {
        return new File(ArtifactoryHome.get().getDataDir(), "configs/" + LICENSES_DB_CONFIG_NAME);
    }

    /**
     * The in-memory change is made before this call, so when the write fails the change stays in
     * memory and the caller gets an unchecked exception.
     */
    private synchronized void save() {
        try {
            FileUtils.writeStringToFile(catalogueFile(), new LicencesReaderWriter().write(licenses()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not save the licenses: " + e.getMessage(), e);
        }
    }

    @Override
    public LicensesInfo getArtifactLicensesInfo() {
        // The list is copied, so callers cannot add to or remove from the catalogue; the
        // LicenseInfo objects inside it are the same instances.
        return new LicensesInfo(Lists.newArrayList(licenses().getLicenses()));
    }

    @Override
    public LicenseInfo getLicenseByName(String license) {
        return licenses().getLicense(license);
    }

    @Override
    public synchronized void updateLicenseInfo(LicenseInfo license) {
        // The lookup uses the new object's name, so the stored entry with that name is replaced at
        // its position; a name not in the catalogue throws before anything changes.
        LicenseInfo existing = getLicenseByName(license.getName());
        if (existing == null) {
            throw new IllegalArgumentException("License '" + license.getName() + "' does not exist");
        }
        List<LicenseInfo> list = licenses().getLicenses();
        list.set(list.indexOf(existing), license);
        save();
    }

    @Override
    public synchronized void addLicenseInfo(LicenseInfo license) {
        // Names are unique in the catalogue: adding a second licence with an existing name throws
        // and nothing is saved.
        if (getLicenseByName(license.getName()) != null) {
            throw new IllegalArgumentException("License '" + license.getName() + "' already exists");
        }
        licenses().getLicenses().add(license);
        save();
    }

    @Override
    public synchronized void deleteLicenseInfo(LicenseInfo license) {
        LicenseInfo existing = getLicenseByName(license.getName());
        if (existing == null) {
            throw new IllegalArgumentException("License '" + license.getName() + "' does not exist");
        }
        // The stored instance found by name is removed, not the argument, so the caller's object
        // only has to carry the right name.
        licenses().getLicenses().remove(existing);
        save();
    }

    /**
     * Rereads the file and replaces the in-memory catalogue with it.
     */
    @Override
    public void reloadLicensesCache() {
        initLicensesInfo();
    }

    @Override
    public void setLicensesOnRepoPath(RepoPath repoPath, String... licenses) {
        // All names go into the one "licenses" property of set "artifactory" as its values.
        propertiesService.addProperty(repoPath, new PropertySet(LICENSES_PROPERTY_SET),
                new Property(LICENSES_PROPERTY), licenses);
    }

    @Override
    public boolean setLicensePropsOnPath(RepoPath repoPath, Set<LicenseInfo> licenses) {
        // A null or missing path only logs a warning and returns false; no property is written.
        if (repoPath == null || !repositoryService.exists(repoPath)) {
            log.warn("Cannot set licenses on '{}': it does not exist", repoPath);
            return false;
        }
        // Not-found and not-searched placeholders are dropped, an unknown licence is stored by its
        // long name when it has one, and repeated names are written once. For example,
        // {Apache-2.0, unknown with long name "Foo License", not-found} is written as
        // ["Apache-2.0", "Foo License"].
        List<String> names = licenses.stream().filter(license -> !license.isNotFound() && !license.isNotSearched())
                .map(license -> license.isUnknown() && StringUtils.isNotBlank(license.getLongName())
                        ? license.getLongName() : license.getName())
                .distinct().collect(Collectors.toList());
        setLicensesOnRepoPath(repoPath, names.toArray(new String[0]));
        return true;
    }

    @Override
    public Set<LicenseInfo> getPathLicensesByProps(RepoPath repoPath) {
        Set<LicenseInfo> result = Sets.newHashSet();
        Properties properties = propertiesService.getProperties(repoPath);
        // A path without properties, or without the licences key, gives an empty set, never null.
        Set<String> names = properties == null ? null : properties.get(LICENSES_PROPERTY_KEY);
        if (names == null) {
            return result;
        }
        for (String name : names) {
            LicenseInfo license = getLicenseByName(name);
            // A stored name with no catalogue entry comes back as an unknown licence of that name,
            // so the property still shows up after the catalogue loses that entry.
            result.add(license != null ? license : LicenseInfo.createUnknown(name, null));
        }
        return result;
    }

    @Override
    public Set<ModuleLicenseModel> getLicensesForRepoPath(RepoPath artifactPath, boolean stopAfterFound,
            boolean fromArchive, LicenseLocatorStrategy locatingStrategy, Multimap<String, String> builtArtifacts) {
        Set<ModuleLicenseModel> models = Sets.newHashSet();
        Set<LicenseInfo> propLicenses = getPathLicensesByProps(artifactPath);
        Set<LicenseInfo> extracted = Sets.newHashSet();
        // Extraction runs only when fromArchive is set, and is skipped when stopAfterFound is set
        // and the property already names a licence. With fromArchive and stopAfterFound both true,
        // one property licence gives search=false, and no property licence gives search=true.
        boolean search = fromArchive && !(stopAfterFound && !propLicenses.isEmpty());
        if (search) {
            // A strategy passed in is used as given; otherwise one is chosen from the path, using
            // the current catalogue list.
            LicenseLocatorStrategy strategy = locatingStrategy != null ? locatingStrategy
                    : LicenseLocatorStrategyCreator.autoCreateStrategyByPath(artifactPath, repositoryService,
                    propertiesService, licenses().getLicenses());
            extracted.addAll(strategy.extractLicenses(artifactPath));
            // Not-found results of the strategy are removed, so only real extractions are matched
            // against the property below.
            extracted.removeIf(LicenseInfo::isNotFound);
        }
        // Each property licence gets one model. Its extracted side is not-searched when no
        // extraction ran, the licence itself when the extraction also found it (by LicenseInfo
        // equality), and not-found otherwise.
        for (LicenseInfo prop : propLicenses) {
            LicenseInfo found = !search ? LicenseInfo.createNotSearched()
                    : extracted.contains(prop) ? prop : LicenseInfo.createNotFound();
            models.add(model(prop, found, artifactPath));
        }
        // An extracted licence missing from the property becomes a model with a not-found declared
        // licence; populateLicenseInfo may later write such licences to the path.
        for (LicenseInfo found : extracted) {
            if (!propLicenses.contains(found)) {
                models.add(model(LicenseInfo.createNotFound(), found, artifactPath));
            }
        }
        // A path with neither declared nor extracted licences still yields exactly one model. Its
        // extracted side is not-found when a search ran and not-searched when none did.
        if (models.isEmpty()) {
            models.add(model(LicenseInfo.createNotFound(),
                    search ? LicenseInfo.createNotFound() : LicenseInfo.createNotSearched(), artifactPath));
        }
        // Neutrality is decided over all models of this path together, and the same value is then
        // set on each of them.
        boolean neutral = ModuleFilterHelper.modelListIsNeutralLicense(models);
        models.forEach(model -> model.setNeutral(neutral));
        return models;
    }

    private ModuleLicenseModel model(LicenseInfo license, LicenseInfo extracted, RepoPath path) {
        // A null path, used for a dependency with no stored file, gives the model a null path
        // string and a null repo path.
        ModuleLicenseModel model = new ModuleLicenseModel(license, path == null ? null : path.getPath(), path);
        model.setExtractedLicense(extracted);
        return model;
    }

    @Override
    public Set<ModuleLicenseModel> getLicensesFromRepository(Set<String> repositories, boolean searchAutomatically) {
        Set<ModuleLicenseModel> result = Sets.newHashSet();
        for (String repoKey : repositories) {
            // Every item of each listed repository is fetched eagerly with AQL, and checksum files
            // are skipped. The rest are checked with stopAfterFound on, so files go through
            // extraction only when they have no licence property and searchAutomatically is true.
            for (AqlItem item : aqlService.executeQueryEager(
                    AqlApiItem.create().filter(AqlApiItem.repo().equal(repoKey))).getResults()) {
                RepoPath path = AqlUtils.fromAql(item);
                if (!NamingUtils.isChecksum(path.getPath())) {
                    result.addAll(getLicensesForRepoPath(path, true, searchAutomatically, null, null));
                }
            }
        }
        return result;
    }

    @Override
    public Multimap<RepoPath, ModuleLicenseModel> populateLicenseInfo(Build build, boolean onlyCheckLicenseInfo,
            boolean extractLicenses) {
        Multimap<RepoPath, ModuleLicenseModel> models = populateLicenseInfoSynchronously(build, extractLicenses);
        LicenseControl control = build.getLicenseControl();
        // When the build's licence control lists scopes, a model stays only if it shares at least
        // one with them. For example, control scopes {compile} and model scopes {test, runtime}
        // remove the model. Removing through values() also removes the entries from the multimap.
        if (control != null && CollectionUtils.notNullOrEmpty(control.getScopes())) {
            Set<String> scopes = Sets.newHashSet(control.getScopes());
            models.values().removeIf(model -> Sets.intersection(model.getScopes(), scopes).isEmpty());
        }
        // Unless published artifacts are included, a model whose SHA-1 matches an artifact of any
        // module of the build is dropped; models without a SHA-1 are kept.
        if (control != null && !control.isIncludePublishedArtifacts()) {
            Set<String> published = Sets.newHashSet();
            for (Module module : nullSafe(build.getModules())) {
                nullSafe(module.getArtifacts()).forEach(artifact -> published.add(artifact.getSha1()));
            }
            models.values().removeIf(model -> model.getSha1() != null && published.contains(model.getSha1()));
        }
        for (ModuleLicenseModel model : models.values()) {
            // The path's property is written back only when extraction was asked for, the file is
            // stored, no licence was declared and one was extracted. In that case, the extracted
            // licence is added to those already in the property.
            if (extractLicenses && model.getRepoPath() != null && model.getLicense().isNotFound()
                    && model.getExtractedLicense().isFound()) {
                Set<LicenseInfo> licenses = Sets.newHashSet(getPathLicensesByProps(model.getRepoPath()));
                licenses.add(model.getExtractedLicense());
                setLicensePropsOnPath(model.getRepoPath(), licenses);
            }
            // The logged licence is the declared one, or the extracted one when none was declared
            // but one was found. The status checks run in order: not found, unknown, approved,
            // neutral, and otherwise unapproved.
            LicenseInfo license = model.getLicense().isNotFound() && model.getExtractedLicense().isFound()
                    ? model.getExtractedLicense() : model.getLicense();
            String status = license.isNotFound() ? "not found" : license.isUnknown() ? "unknown"
                    : license.isApproved() ? "approved" : model.isNeutral() ? "neutral" : "unapproved";
            log.info("License check of build '{}' #{}: {} ({}): {} - {}", build.getName(), build.getNumber(),
                    model.getId(), model.getRepoPath(), license.getName(), status);
        }
        return models;
    }

    @Override
    public Multimap<RepoPath, ModuleLicenseModel> populateLicenseInfoSynchronously(Build build, boolean autoFind) {
        // Dependencies with no stored file are all keyed under null; HashMultimap accepts a null
        // key.
        Multimap<RepoPath, ModuleLicenseModel> result = HashMultimap.create();
        // One strategy is built for the whole build and shared by every dependency, instead of one
        // chosen per path.
        LicenseLocatorStrategy buildStrategy = LicenseLocatorStrategyCreator.autoCreateStrategyByBuild(build,
                repositoryService, propertiesService, licenses().getLicenses());
        for (Module module : nullSafe(build.getModules())) {
            for (Dependency dependency : nullSafe(module.getDependencies())) {
                RepoPath path = findPath(dependency);
                // With stopAfterFound off, every stored dependency is extracted whenever autoFind
                // is set, even when its property already names a licence.
                Set<ModuleLicenseModel> models = path == null
                        ? Sets.newHashSet(model(LicenseInfo.createNotFound(), LicenseInfo.createNotSearched(), null))
                        : getLicensesForRepoPath(path, false, autoFind, buildStrategy, null);
                for (ModuleLicenseModel model : models) {
                    model.setId(dependency.getId());
                    model.setSha1(dependency.getSha1());
                    model.setMd5(dependency.getMd5());
                    // Null or empty scopes become the single scope "unspecified", so the scope
                    // filter drops such a model unless the control lists that name.
                    Set<String> scopes = dependency.getScopes() == null || dependency.getScopes().isEmpty()
                            ? Sets.newHashSet("unspecified") : Sets.newHashSet(dependency.getScopes());
                    model.setScopes(scopes);
                    result.put(path, model);
                }
            }
        }
        return result;
    }

    @Override
    public Multimap<RepoPath, ModuleLicenseModelWicket> populateLicenseInfoSynchronouslyWicket(Build build,
            boolean autoFind) {
        // Each model is wrapped for the Wicket pages under the same path key.
        Multimap<RepoPath, ModuleLicenseModelWicket> result = HashMultimap.create();
        populateLicenseInfoSynchronously(build, autoFind).entries()
                .forEach(entry -> result.put(entry.getKey(), new ModuleLicenseModelWicket(entry.getValue())));
        return result;
    }

    /**
     * The stored file of the dependency, by its SHA-1 (else MD5); null when none is stored.
     */
    private RepoPath findPath(Dependency dependency) {
        ChecksumSearchControls controls = new ChecksumSearchControls();
        // Blank checksums count as missing, and SHA-1 is preferred when both are present; a
        // dependency with neither is not searched at all.
        if (StringUtils.isNotBlank(dependency.getSha1())) {
            controls.addChecksum(ChecksumType.sha1, dependency.getSha1());
        } else if (StringUtils.isNotBlank(dependency.getMd5())) {
            controls.addChecksum(ChecksumType.md5, dependency.getMd5());
        } else {
            return null;
        }
        try {
            // When several stored files have the checksum, the first in the set's iteration order
            // is taken. A failed search is logged and treated as no stored file.
            Set<RepoPath> paths = searchService.searchArtifactsByChecksum(controls);
            return paths.isEmpty() ? null : Iterables.getFirst(paths, null);
        } catch (Exception e) {
            log.warn("Could not look up the file of dependency '{}': {}", dependency.getId(), e.getMessage());
            return null;
        }
    }

    @Override
    public String generateCsvModel(Collection<ModuleLicenseModel> moduleLicenseModels) {
        // One header row is followed by one row per model, in the collection's iteration order;
        // the last column is the declared licence's approval, written as true or false.
        StringBuilder csv = new StringBuilder("Id,Scopes,Repo Path,License,Found License,Approved\n");
        for (ModuleLicenseModel model : moduleLicenseModels) {
            csv.append(csvCell(model.getId())).append(',')
                    .append(csvCell(model.getScopeNames())).append(',')
                    .append(csvCell(model.getRepoPath() == null ? "" : model.getRepoPath().getId())).append(',')
                    .append(csvCell(model.getLicense().getName())).append(',')
                    .append(csvCell(model.getExtractedLicense().getName())).append(',')
                    .append(model.getLicense().isApproved()).append('\n');
        }
        return csv.toString();
    }

    @Override
    public String generateCsvFromModelWicket(Collection<ModuleLicenseModelWicket> moduleLicenseModels) {
        return generateCsvModel(moduleLicenseModels.stream().map(ModuleLicenseModelWicket::getModel)
                .collect(Collectors.toList()));
    }

    private static String csvCell(String value) {
        String text = value == null ? "" : value;
        // A cell is quoted only when it holds a comma or a double quote, and inner quotes are
        // doubled: He said "hi" becomes "He said ""hi""".
        return text.contains(",") || text.contains("\"") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    @Override
    public void exportTo(ExportSettings exportSettings) {
        // The catalogue is loaded first if needed; an IOException is reported to the status holder
        // instead of being thrown.
        File file = new File(exportSettings.getBaseDir(), LICENSES_FILE_NAME);
        try {
            FileUtils.writeStringToFile(file, new LicencesReaderWriter().write(licenses()), StandardCharsets.UTF_8);
            exportSettings.getStatusHolder().status("Licenses exported to " + file.getPath(), log);
        } catch (IOException e) {
            exportSettings.getStatusHolder().error("Could not export the licenses: " + e.getMessage(), e, log);
        }
    }

    @Override
    public void importFrom(ImportSettings settings) {
        File file = new File(settings.getBaseDir(), LICENSES_FILE_NAME);
        // A missing file only reports a status, and the catalogue is left unchanged.
        if (!file.exists()) {
            settings.getStatusHolder().status("No licenses to import in " + settings.getBaseDir(), log);
            return;
        }
        try {
            // The file is read outside the lock; the swap, the null-list repair and the save
            // happen under it. A failed save is reported with its root cause but still leaves the
            // imported catalogue in memory.
            LicensesInfo imported = new LicencesReaderWriter().read(file);
            synchronized (this) {
                licensesInfo = imported;
                if (licensesInfo.getLicenses() == null) {
                    licensesInfo.setLicenses(Lists.newArrayList());
                }
                save();
            }
            settings.getStatusHolder().status("Licenses imported from " + file.getPath(), log);
        } catch (RuntimeException e) {
            settings.getStatusHolder().error("Could not import the licenses: "
                    + org.apache.commons.lang.exception.ExceptionUtils.getRootCauseMessage(e), e, log);
        }
    }

    /**
     * Lets the loops over modules, artifacts and dependencies treat a null list as empty; the
     * fresh list is not stored back.
     */
    private static <T> List<T> nullSafe(List<T> list) {
        return list == null ? Lists.newArrayList() : list;
    }

}
