/*
 * Finds an artifact's licenses from the Ivy descriptor stored beside it. It lists the artifact's
 * parent folder and picks the first child whose file name counts as an Ivy file. It then reads
 * that file's text through the repository service, parses it with IvyParser and maps each declared
 * license onto the configured list. A declared license with no match becomes an unknown entry. A
 * descriptor that declares none, or fails to parse, gives a single not-found entry, and a folder
 * without an Ivy file gives an empty set.
 */
package org.talleto.addon.license.strategy;

import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ivy.core.module.descriptor.License;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.ivy.IvyNaming;
import org.talleto.ivy.IvyParser;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.util.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ivy implementation of the strategy.
 * <p/>
 * Extracting the licenses by getting all the files from the artifact parent directory, go over them until the ivy file
 * is found and then the licenses are extracted from the contents.
 */
public class IvyLicenseLocatorStrategy implements LicenseLocatorStrategy {

    private static final Logger log = LoggerFactory.getLogger(IvyLicenseLocatorStrategy.class);


    /**
     * The known licenses, checked in list order; the first one whose matchesLicense accepts the
     * declared name is used.
     */
    private List<LicenseInfo> licenses;
    private RepositoryService repositoryService;

    public IvyLicenseLocatorStrategy(List<LicenseInfo> licenses, RepositoryService repositoryService) {
        this.licenses = licenses;
        this.repositoryService = repositoryService;
    }

    @Nonnull
    @Override
    public Set<LicenseInfo> extractLicenses(RepoPath artifactPath) {
        Set<LicenseInfo> result = Sets.newHashSet();
        // The artifact's siblings are searched, not its children, because the descriptor sits in
        // the same folder.
        Set<RepoPath> childRepoPaths = getChildRepoPaths(artifactPath.getParent());
        RepoPath ivyPath = getIvyFileRepoPath(childRepoPaths);

        if (ivyPath == null) {
            // An empty set, not a not-found entry, is returned here, so the compound strategy
            // moves on to its next strategy.
            return result;
        }

        FileInfo fileInfo = repositoryService.getFileInfo(ivyPath);
        String ivyContent = repositoryService.getStringContent(fileInfo);
        return matchLicenses(ivyContent);
    }

    @Nullable
    private RepoPath getIvyFileRepoPath(Set<RepoPath> childRepoPaths) {
        // The set is a HashSet, so when several Ivy files are present, the one picked depends on
        // iteration order.
        for (RepoPath childRepoPath : childRepoPaths) {
            String path = childRepoPath.getPath();
            path = FilenameUtils.getName(path);
            if (IvyNaming.isIvyFileName(path)) {
                return childRepoPath;
            }
        }

        return null;
    }


    @Nonnull
    private Set<LicenseInfo> matchLicenses(String ivyContent) {
        Set<LicenseInfo> result = Sets.newHashSet();
        License[] licenses = getLicensesFromModel(ivyContent);
        for (License license : licenses) {
            LicenseInfo licenseInfo = matchLicense(license);
            if (licenseInfo != null) {
                result.add(licenseInfo);
            } else {
                // A missing URL is stored as an empty string.
                result.add(LicenseInfo.createUnknown(license.getName(), license.getUrl() == null ? "" : license.getUrl()));
            }
        }

        // A parse failure also lands here because it returns an empty array, so zero declared
        // licenses gives a set holding only not-found.
        if (result.isEmpty() && licenses.length == 0) {
            result.add(LicenseInfo.createNotFound());
        }

        return result;
    }

    @Nullable
    private LicenseInfo matchLicense(License license) {
        for (LicenseInfo licenseInfo : licenses) {
            if (licenseInfo.matchesLicense(license.getName())) {
                return licenseInfo;
            }
        }
        log.debug("No match found for license: {}", license.getName());
        return null;
    }

    private Set<RepoPath> getChildRepoPaths(RepoPath parentPath) {
        List<String> children = repositoryService.getChildrenNames(parentPath);
        Set<RepoPath> childRepoPaths = Sets.newHashSet();
        for (String child : children) {
            childRepoPaths.add(InternalRepoPathFactory.create(parentPath, child));
        }
        return childRepoPaths;
    }

    private License[] getLicensesFromModel(String ivyModelAsString) {
        InputStream input = null;
        ModuleDescriptor descriptor = null;
        try {
            input = new StringInputStream(ivyModelAsString, "UTF-8");
            descriptor = new IvyParser().getModuleDescriptorForStringContent(input,
                    ivyModelAsString.length());
        } catch (Exception e) {
            String message = "Error while parsing Ivy model";
            // The error level gets only the message; the full stack trace is logged at debug.
            log.error(message);
            log.debug(message, e);
            return new License[0];
        } finally {
            IOUtils.closeQuietly(input);
        }
        return descriptor.getLicenses();
    }
}
