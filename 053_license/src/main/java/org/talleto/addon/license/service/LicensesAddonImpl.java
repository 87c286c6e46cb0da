/*
 * Implements the licenses add-on mostly by passing calls to the injected LicensesService, with a
 * little logic of its own. A build starts license population only when its license control asks
 * for checks. Repository search results are filtered in memory by the flags of a LicenseStatus. A
 * path scan gathers the matched and the extracted license of every module and drops the
 * not-searched and not-found markers. It also copies the property set named "artifactory" from the
 * central configuration onto a repository that lacks it.
 */
package org.talleto.addon.license.service;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.license.LicenseStatus;
import org.talleto.addon.license.LicensesAddon;
import org.talleto.addon.license.reader.LicencesReaderWriter;
import org.talleto.addon.license.ui.build.ModuleFilterHelper;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.LicensesInfo;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.LicenseControl;
import org.springframework.beans.factory.annotation.Autowired;

public class LicensesAddonImpl implements LicensesAddon {

    @Autowired
    private LicensesService licensesService;

    @Autowired
    private CentralConfigService centralConfigService;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void performOnBuildArtifacts(Build build) {
        LicenseControl licenseControl = build.getLicenseControl();
        // A build with no license control, or with checks turned off, gets no license population
        // at all.
        if (licenseControl != null) {
            boolean runChecks = licenseControl.isRunChecks();
            if (runChecks) {
                // The second argument is always true, and the build's auto-discover flag fills the
                // parameter the service calls extractLicenses. The service declares this call
                // async and delayed until after commit.
                licensesService.populateLicenseInfo(build, true, licenseControl.isAutoDiscover());
            }
        }
    }

    @Override
    public void addPropertySetToRepository(RealRepoDescriptor repoDescriptor) {
        // If the repository already has the set, nothing changes. Otherwise the first
        // configuration set with that exact name is copied, and if the configuration has none, the
        // repository is left unchanged.
        if (!repoDescriptor.isPropertySetExists("artifactory")) {
            CentralConfigDescriptor centralConfigDescriptor = centralConfigService.getDescriptor();
            List<PropertySet> propertySet = centralConfigDescriptor.getPropertySets();
            for (PropertySet set : propertySet) {
                if ("artifactory".equals(set.getName())) {
                    repoDescriptor.addPropertySet(set);
                    break;
                }
            }
        }
    }

    @Override
    public void importLicenses(ImportSettings settings) {
        licensesService.importFrom(settings);
    }

    @Override
    public void exportLicenses(ExportSettings exportSettings) {
        licensesService.exportTo(exportSettings);
    }

    @Override
    public List<ModuleLicenseModel> findLicensesInRepos(Set<String> repositories, final LicenseStatus filter) {
        // Only the filter's autofind flag reaches the service, as the search-automatically switch;
        // the other flags are applied below.
        Set<ModuleLicenseModel> moduleLicenses = licensesService.getLicensesFromRepository(repositories, filter.isAutofind());
        return Lists.newArrayList(Iterables.filter(moduleLicenses, new Predicate<ModuleLicenseModel>() {
            @Override
            public boolean apply(ModuleLicenseModel input) {
                // A module is kept when any one of its states matches a flag that is on in the
                // filter. For example, an unknown license passes when isUnknown is true, even if
                // isApproved is false. With every flag off, the list comes back empty.
                if (input.isNeutral() && filter.isNeutral()
                        || input.getLicense().isUnknown() && filter.isUnknown()
                        || input.getLicense().isNotFound() && filter.isNotFound()
                        || ModuleFilterHelper.APPROVED_MODULE_LICENSE.apply(input) && filter.isApproved()
                        || ModuleFilterHelper.NOT_APPROVED_MODULE_LICENSE.apply(input) && filter.isUnapproved()) {
                    return true;
                }
                return false;
            }
        }));
    }

    @Override
    public LicensesInfo getArtifactsLicensesInfo() {
        return licensesService.getArtifactLicensesInfo();
    }

    @Override
    public String writeLicenseXML(LicensesInfo licensesInfo) {
        // A new reader-writer is made on each call; it keeps no fields between calls.
        LicencesReaderWriter writer = new LicencesReaderWriter();
        return writer.write(licensesInfo);
    }

    @Override
    public void addLicenseInfo(LicenseInfo licenseInfo) {
        licensesService.addLicenseInfo(licenseInfo);
    }

    @Override
    public void updateLicenseInfo(LicenseInfo licenseInfo) {
        licensesService.updateLicenseInfo(licenseInfo);
    }

    @Override
    public LicenseInfo getLicenseByName(String license) {
        return licensesService.getLicenseByName(license);
    }

    @Override
    public void deleteLicenseInfo(LicenseInfo licenseInfo) {
        licensesService.deleteLicenseInfo(licenseInfo);
    }

    @Override
    public void reloadLicensesCache() {
        licensesService.reloadLicensesCache();
    }

    @Override
    public Multimap<RepoPath, ModuleLicenseModel> populateLicenseInfoSynchronously(Build build, boolean checkLicence) {
       return licensesService.populateLicenseInfoSynchronously(build, checkLicence);
    }

    @Override
    public String generateLicenseCsv(Collection<ModuleLicenseModel> moduleLicenseModels) {
        return licensesService.generateCsvModel(moduleLicenseModels);
    }

    @Override
    public boolean setLicensePropsOnPath(RepoPath repoPath, Set<LicenseInfo> licenses) {
        return licensesService.setLicensePropsOnPath(repoPath, licenses);
    }

    @Override
    public void setLicensePropsOnPath(RepoPath repoPath, String... licenses) {
        licensesService.setLicensesOnRepoPath(repoPath, licenses);
    }

    @Override
    public Set<LicenseInfo> scanPathForLicenses(RepoPath licensePath) {
        // Results from all modules go into one set, so a license shared by several modules appears
        // only once.
        Set<LicenseInfo> licenses = Sets.newHashSet();
                // Searches without stopping at the first hit, looks inside archives, and passes no
                // locating strategy and no built-artifact map.
                licensesService.getLicensesForRepoPath(licensePath, false, true, null, null)
                        .forEach(moduleLicenseModel -> {
                            licenses.add(moduleLicenseModel.getLicense());
                            // The extracted license is added next to the matched one, so both can
                            // appear in the result.
                            licenses.add(moduleLicenseModel.getExtractedLicense());
                        });
        // The two markers are removed by equality, so a path with no real license gives an empty
        // set.
        return licenses.stream().filter(licenseInfo -> !licenseInfo.equals(LicenseInfo.createNotSearched()))
                .filter(info -> !info.equals(LicenseInfo.createNotFound())).collect(Collectors.toSet());
    }

    @Override
    public Set<LicenseInfo> getPathLicensesByProps(RepoPath licensesPath) {
        return licensesService.getPathLicensesByProps(licensesPath);
    }
}
