// Stand-in for the server core: the licences add-on (the licences of stored packages, kept as properties).
package org.talleto.addon.license;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import org.jalrenor.build.api.Build;
import org.talleto.addon.Addon;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.LicensesInfo;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

public interface LicensesAddon extends Addon {

    void setLicensePropsOnPath(RepoPath path, String... licenseNames);

    /**
     * Whether the licences were set (false when the path does not exist).
     */
    boolean setLicensePropsOnPath(RepoPath path, Set<LicenseInfo> licenses);

    /**
     * The licences the server knows; null when it keeps none.
     */
    LicensesInfo getArtifactsLicensesInfo();

    /**
     * Reads the licences again (another node changed them).
     */
    default void reloadLicensesCache() {
    }

    /**
     * The licences of the modules in the repositories, of that status.
     */
    default List<ModuleLicenseModel> findLicensesInRepos(Set<String> repoKeys, LicenseStatus status) {
        return Collections.emptyList();
    }

    /**
     * Checks the licences of a build just deployed.
     */
    default void performOnBuildArtifacts(Build build) {
    }

    default void addPropertySetToRepository(RealRepoDescriptor repoDescriptor) {
    }

    default void importLicenses(ImportSettings settings) {
    }

    default void exportLicenses(ExportSettings exportSettings) {
    }

    default String writeLicenseXML(LicensesInfo licensesInfo) {
        return null;
    }

    default void addLicenseInfo(LicenseInfo licenseInfo) {
    }

    default void updateLicenseInfo(LicenseInfo licenseInfo) {
    }

    default LicenseInfo getLicenseByName(String license) {
        return null;
    }

    default void deleteLicenseInfo(LicenseInfo licenseInfo) {
    }

    default Multimap<RepoPath, ModuleLicenseModel> populateLicenseInfoSynchronously(Build build, boolean autoDiscover) {
        return HashMultimap.create();
    }

    default String generateLicenseCsv(Collection<ModuleLicenseModel> models) {
        return "";
    }

    /**
     * The licences found in the file or its POM/descriptor; none by default.
     */
    default Set<LicenseInfo> scanPathForLicenses(RepoPath path) {
        return Collections.emptySet();
    }

    /**
     * The licences set on the path as properties; none by default.
     */
    default Set<LicenseInfo> getPathLicensesByProps(RepoPath path) {
        return Collections.emptySet();
    }
}
