package org.talleto.addon.license.service;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Set;

import org.talleto.addon.license.strategy.LicenseLocatorStrategy;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.api.config.ImportableExportable;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.LicensesInfo;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.spring.ReloadableBean;
import org.jalrenor.build.api.Build;

/**
 * Service for the license catalog and per-artifact license data. It is reloadable and takes part
 * in import and export.
 */
public interface LicensesService extends ReloadableBean, ImportableExportable {
    /**
     * LICENSES_DB_CONFIG_NAME and LICENSES_FILE_NAME hold the same value.
     */
    String LICENSES_DB_CONFIG_NAME = "licenses.xml";
    String LICENSES_DIR_NAME = "licenses";
    String LICENSES_FILE_NAME = "licenses.xml";

    LicensesInfo getArtifactLicensesInfo();

    LicenseInfo getLicenseByName(String license);

    void updateLicenseInfo(LicenseInfo license);

    void addLicenseInfo(LicenseInfo license);

    void deleteLicenseInfo(LicenseInfo license);

    void setLicensesOnRepoPath(RepoPath repoPath, String... licenses);

    String generateCsvModel(Collection<ModuleLicenseModel> moduleLicenseModels);

    /**
     * The CSV of the rows of the build licences table.
     */
    String generateCsvFromModelWicket(Collection<ModuleLicenseModelWicket> moduleLicenseModels);

    /**
     * LicensesAddonImpl passes the filter's autofind flag as searchAutomatically.
     */
    Set<ModuleLicenseModel> getLicensesFromRepository(Set<String> repositories, boolean searchAutomatically);

    void exportTo(ExportSettings exportSettings);

    void importFrom(ImportSettings settings);

    void reloadLicensesCache();

    /**
     * Set the given licenses as sets of, each set holds a different license, on the given {@link RepoPath}, virtual
     * or physical repo allowed.
     *
     * @param licenses - A list of licenses to set as property sets.
     * @param repoPath - Repo path of the artifact to set license info on.
     * @return true if went well, false if path was not exists.
     */
    boolean setLicensePropsOnPath(RepoPath repoPath, Set<LicenseInfo> licenses);

    /**
     * scanPathForLicenses calls this with null for locatingStrategy and builtArtifacts.
     */
    Set<ModuleLicenseModel> getLicensesForRepoPath(RepoPath artifactPath, boolean stopAfterFound,
                                                   boolean fromArchive, LicenseLocatorStrategy locatingStrategy,
                                                   Multimap<String, String> builtArtifacts);

    /**
     * Runs asynchronously and is marked to be delayed until after commit
     */
    @Async(delayUntilAfterCommit = true)
    Multimap<RepoPath, ModuleLicenseModel> populateLicenseInfo(Build build, boolean onlyCheckLicenseInfo,
                                                               boolean extractLicenses);

    /**
     * Synchronous variant of license info population for a build
     */
    Multimap<RepoPath, ModuleLicenseModel> populateLicenseInfoSynchronously(Build build, boolean doneAlready);

    /**
     * The same, as rows of the build licences table.
     */
    Multimap<RepoPath, ModuleLicenseModelWicket> populateLicenseInfoSynchronouslyWicket(Build build, boolean autoFind);

    /**
     * Retrieve a set of {@link org.talleto.api.license.LicenseInfo}'s that are specified as properties on the given
     * RepoPath (set as sets) in the defined artifactory namespace.
     *
     * @param repoPath - Repo path on which to retrieve props (all possible nodes if has subtree)
     * @return Set of LicenseInfos for the props that were found for the node
     */
    Set<LicenseInfo> getPathLicensesByProps(RepoPath repoPath);
}
