/*
 * Copies a client-supplied local repository configuration onto a local repository descriptor and
 * places that descriptor in the central configuration's ordered set of local repositories.
 * replaceOrUpdate first lets the base helper apply the shared settings, then maps checksum policy
 * and snapshot behavior strings to enum constants, resolves property set names against the central
 * config, and sets the Xray, download redirect, YUM and Debian options. Unknown enum values,
 * unknown property set names and invalid Debian compression formats abort with
 * IllegalArgumentException. placeRepositoryInPosition rebuilds the local repository order so that
 * the descriptor lands at the requested position.
 */
package org.talleto.addon.repository;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.DockerApiVersion;
import org.talleto.descriptor.repo.DownloadRedirectRepoConfig;
import org.talleto.descriptor.repo.LocalRepoChecksumPolicyType;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.SnapshotVersionBehavior;
import org.talleto.descriptor.repo.XrayRepoConfig;
import org.talleto.repo.LocalRepositoryConfiguration;
import org.talleto.repo.RepositoryConfiguration;
import org.talleto.repo.config.RepoConfigDefaultValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRepositoryCreateUpdateHelper extends RepositoryCreateUpdateHelper {
    private static final Logger log = LoggerFactory.getLogger(LocalRepositoryCreateUpdateHelper.class);
    /**
     * The only accepted optional Debian index compression formats;
     * validateDebianOptionalIndexCompressionFormats rejects any other entry.
     */
    private static final List<String> debianOptionalIndexCompressionValidFormats = Lists.newArrayList("bz2", "xz",
            "lzma");

    private LocalRepoDescriptor localRepoDescriptor;
    /**
     * Property sets defined in the central config, taken once in the constructor; requested
     * property set names are looked up in this list.
     */
    private final List<PropertySet> propertySets;
    private AddonsManager addonsManager;

    public LocalRepositoryCreateUpdateHelper(LocalRepoDescriptor localRepoDescriptor, MutableCentralConfigDescriptor
            centralConfigDescriptor, AddonsManager addonsManager) {
        super(localRepoDescriptor, centralConfigDescriptor);
        this.localRepoDescriptor = localRepoDescriptor;
        this.propertySets = centralConfigDescriptor.getPropertySets();
        this.addonsManager = addonsManager;
    }

    @Override
    public void replaceOrUpdate(RepositoryConfiguration configuration) {
        super.replaceOrUpdate(configuration);
        LocalRepositoryConfiguration localRepositoryConfiguration = (LocalRepositoryConfiguration) configuration;

        String checksumPolicyType = "client-checksums";
        if (StringUtils.isNotBlank(localRepositoryConfiguration.getChecksumPolicyType())) {
            checksumPolicyType = localRepositoryConfiguration.getChecksumPolicyType();
        }
        // Map keys are the accepted configuration strings and values are enum constant names, so a
        // key is checked first and its value is then passed to valueOf. A blank input falls back
        // to "client-checksums", which must also be a key.
        Map<String, String> checkumPolicyTypes = extractXmlValueFromEnumAnnotations(LocalRepoChecksumPolicyType.class);
        if (!checkumPolicyTypes.containsKey(checksumPolicyType)) {
            throw new IllegalArgumentException("No checksum policy type found for type: " + checksumPolicyType);
        }
        String checksumPolicyTypeName = checkumPolicyTypes.get(checksumPolicyType);
        localRepoDescriptor.setChecksumPolicyType(LocalRepoChecksumPolicyType.valueOf(checksumPolicyTypeName));

        localRepoDescriptor.setHandleReleases(localRepositoryConfiguration.isHandleReleases());
        localRepoDescriptor.setHandleSnapshots(localRepositoryConfiguration.isHandleSnapshots());
        localRepoDescriptor.setMaxUniqueSnapshots(localRepositoryConfiguration.getMaxUniqueSnapshots());
        localRepoDescriptor.setMaxUniqueTags(localRepositoryConfiguration.getMaxUniqueTags());
        // Blocking schema 1 pushes is enabled only when the Docker API version equals the V2 value
        // and the flag is set; with any other version it is forced to false, even if the flag is
        // true.
        localRepoDescriptor.setBlockPushingSchema1(
                DockerApiVersion.V2.getVal().equals(localRepositoryConfiguration.getDockerApiVersion()) &&
                        localRepositoryConfiguration.isBlockPushingSchema1());

        Map<String, String> snapshotVersionBehaviours = extractXmlValueFromEnumAnnotations(
                SnapshotVersionBehavior.class);
        // A blank snapshot behavior defaults to "non-unique" before the same key lookup and
        // valueOf conversion used for the checksum policy.
        String snapshotVersionBehavior = "non-unique";
        if (StringUtils.isNotBlank(localRepositoryConfiguration.getSnapshotVersionBehavior())) {
            snapshotVersionBehavior = localRepositoryConfiguration.getSnapshotVersionBehavior();
        }
        if (!snapshotVersionBehaviours.containsKey(snapshotVersionBehavior)) {
            throw new IllegalArgumentException("No snapshot behavior found for type: " + snapshotVersionBehavior);
        }
        String behaviour = snapshotVersionBehaviours.get(snapshotVersionBehavior);
        localRepoDescriptor.setSnapshotVersionBehavior(SnapshotVersionBehavior.valueOf(behaviour));
        localRepoDescriptor.setSuppressPomConsistencyChecks(localRepositoryConfiguration.isSuppressPomConsistencyChecks());
        localRepoDescriptor.setBlackedOut(localRepositoryConfiguration.isBlackedOut());

        //Set property sets
        List<PropertySet> newPropertySets = Lists.newArrayList();
        final List<String> propertySetKeys = localRepositoryConfiguration.getPropertySets();
        // A null or empty list leaves the descriptor's existing property sets untouched rather
        // than clearing them. Each name is resolved in order, so a name given twice adds the same
        // set twice.
        if (propertySetKeys != null && !propertySetKeys.isEmpty()) {
            for (final String propertySetKey : propertySetKeys) {
                // Iterables.find returns the supplied default null when no set matches, which
                // becomes the exception below.
                PropertySet propertySet = Iterables.find(propertySets, new Predicate<PropertySet>() {

                    @Override
                    public boolean apply(PropertySet input) {
                        return input.getName().equals(propertySetKey);
                    }
                }, null);
                if(propertySet == null){
                    throw new IllegalArgumentException("No property set found for property set: " + propertySetKey);
                }
                newPropertySets.add(propertySet);
            }
            localRepoDescriptor.setPropertySets(newPropertySets);
        }

        localRepoDescriptor.setArchiveBrowsingEnabled(localRepositoryConfiguration.isArchiveBrowsingEnabled());

        localRepoDescriptor.setXrayConfig(getXrayConfigFromRepoConfig(localRepositoryConfiguration));

        // This only logs a warning when the license does not allow download redirect; the redirect
        // setting is still applied on the next line.
        validateDownloadRedirectLicenseType(localRepositoryConfiguration);

        localRepoDescriptor.setDownloadRedirectConfig(getDownloadRedirectFromRepoConfig(localRepositoryConfiguration));

        localRepoDescriptor.setPriorityResolution(localRepositoryConfiguration.isPriorityResolution());

        localRepoDescriptor.setCalculateYumMetadata(localRepositoryConfiguration.isCalculateYumMetadata());
        // Turning on YUM metadata calculation also forces the repository type to YUM. When it is
        // off, the type keeps whatever value it already had.
        if(localRepositoryConfiguration.isCalculateYumMetadata()) {
            localRepoDescriptor.setType(RepoType.YUM);
        }
        localRepoDescriptor.setYumRootDepth(localRepositoryConfiguration.getYumRootDepth());
        localRepoDescriptor.setYumGroupFileNames(localRepositoryConfiguration.getYumGroupFileNames());
        localRepoDescriptor.setEnableFileListsIndexing(localRepositoryConfiguration.isEnableFileListsIndexing());
        localRepoDescriptor.setDebianTrivialLayout(localRepositoryConfiguration.isDebianTrivialLayout());

        // Formats are validated whatever the package type, so a non-Debian repository with bad
        // formats still fails, even though its formats are then set to null.
        validateDebianOptionalIndexCompressionFormats(localRepositoryConfiguration.getOptionalIndexCompressionFormats());
        localRepoDescriptor.setOptionalIndexCompressionFormats(
                getDebianOptionalIndexCompressionFormats(
                        localRepositoryConfiguration.getPackageType(),
                        localRepositoryConfiguration.getOptionalIndexCompressionFormats()));
    }

    @Override
    public void placeRepositoryInPosition(int position) {
        final int localReposCount = centralConfigDescriptor.getLocalRepositoriesMap().size();
        if (localReposCount == 0) {
            // That's easy then...
            centralConfigDescriptor.addLocalRepository(localRepoDescriptor);
        } else {
            // I need to copy the map, delete all the repositories and add them again according to the order.
            final Map<String, LocalRepoDescriptor> copy =
                    Maps.newLinkedHashMap(centralConfigDescriptor.getLocalRepositoriesMap());
            centralConfigDescriptor.getLocalRepositoriesMap().clear();
            // Once the map is cleared, the copy holds the old order. With repositories A, B, C and
            // an adjusted position of 2, the loop adds A, then the new descriptor before B, then B
            // and C, giving A, new, B, C.
            position = adjustPosition(position, localReposCount);
            // A position past the current count appends the descriptor after all existing
            // repositories, for example position 4 with three repositories.
            if (position > localReposCount) {
                for (LocalRepoDescriptor entry : copy.values()) {
                    centralConfigDescriptor.addLocalRepository(entry);
                }
                centralConfigDescriptor.addLocalRepository(localRepoDescriptor);
            } else {
                int currentPosition = 1;
                for (LocalRepoDescriptor entry : copy.values()) {
                    if (currentPosition == position) {
                        centralConfigDescriptor.addLocalRepository(localRepoDescriptor);
                    }
                    centralConfigDescriptor.addLocalRepository(entry);
                    currentPosition++;
                }
            }
        }
        centralConfigDescriptor.conditionallyAddToBackups(localRepoDescriptor);
    }

    private void validateDownloadRedirectLicenseType(LocalRepositoryConfiguration localRepositoryConfiguration){
        if(!(addonsManager.isEnterprisePlusInstalled() || addonsManager.isEdgeLicensed())) {
            if (localRepositoryConfiguration.isDownloadRedirect()) {
                log.warn("{}", String.format("Download redirect is configured for repository '%s' but is only available on Enterprise Plus or Edge licensed Artifactory instances.", localRepositoryConfiguration.getKey()));
            }
        }
    }

    /**
     * Returns null for any package type other than Debian, which clears the descriptor's formats.
     * For Debian, a null list is replaced by the default Packages file formats.
     */
    private List<String> getDebianOptionalIndexCompressionFormats(String packageType, List<String> optionalCompressionFormats) {
        if (StringUtils.equals(packageType, RepoType.Debian.getType())) {
            return optionalCompressionFormats != null ? optionalCompressionFormats :
                    RepoConfigDefaultValues.getDefaultDebianPackagesFileFormats();
        }
        return null;
    }

    private XrayRepoConfig getXrayConfigFromRepoConfig(LocalRepositoryConfiguration repoConfig) {
        return populateXrayConfigValues(repoConfig.isXrayIndex());
    }

    private DownloadRedirectRepoConfig getDownloadRedirectFromRepoConfig(LocalRepositoryConfiguration repoConfig) {
        return populateDownloadRedirectValues(repoConfig.isDownloadRedirect());
    }

    private void validateDebianOptionalIndexCompressionFormats(List<String> formats) {
        if (formats != null && !formats.isEmpty()) {
            List<String> formatsToCheck = Lists.newArrayList(formats);
            // removeAll strips every valid entry, so anything left over is invalid; for example,
            // ["xz", "gz"] leaves ["gz"] and throws.
            formatsToCheck.removeAll(debianOptionalIndexCompressionValidFormats);
            if (!formatsToCheck.isEmpty()) {
                throw new IllegalArgumentException("Bad format of Packages archive formats was given, only the " +
                        "following formats are valid: "  + "bz2, xz, lzma");
            }
        }
    }

}
