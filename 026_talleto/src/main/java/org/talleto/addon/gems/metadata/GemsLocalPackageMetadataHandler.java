/*
 * Spring component that maintains derived data for gems stored in a repository. addMetadata copies
 * the stored gem to a temp file and reads name, version, platform, licenses and runtime
 * dependencies through the Ruby helper. It then deploys a compressed gemspec under
 * quick/Marshal.4.8/ and sets gem.* properties on the gem's path; deleteMetadata undeploys that
 * gemspec. addStaticMetadata only registers licenses, and extractFullMetadata builds a
 * GemArtifactInfo without writing anything. Both add methods run as the system user and restore
 * the caller's authentication in finally.
 */
package org.talleto.addon.gems.metadata;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.index.merge.MetadataTransformHelper;
import org.talleto.addon.gems.model.GemArtifactInfo;
import org.talleto.addon.gems.model.GemDependencyEntry;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.addon.gems.util.GemsTempDir;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.DeployService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.util.ZipUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class GemsLocalPackageMetadataHandler implements PackageMetadataHandler {
    private static final Logger log = LoggerFactory.getLogger(GemsLocalPackageMetadataHandler.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private DeployService deployService;

    @Autowired
    private PropertiesService propertiesService;

    /**
     * Injected through setSecurityService and used to switch to the system identity before
     * repository writes.
     */
    private SecurityService securityService;

    /**
     * Injected through setRubyHelper; every read of gem contents goes through it.
     */
    private RubyHelper rubyHelper;

    @Override
    public void addMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        log.debug("addMetadata started {}", fsItem);
        // Saved so that finally can put the caller's identity back after authenticateAsSystem
        // replaces it. Without this the thread would keep running as system.
        Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
        // Closing the temp dir at the end of the try bounds the life of the copied gem and the
        // generated gemspec.rz to this call.
        try (GemsTempDir tempDir = new GemsTempDir("addMetadata")) {
            securityService.authenticateAsSystem();

            File gemFile = RepoHelper.vfsItemToFile(fsItem, File.createTempFile(fsItem.getName(), ".gem", tempDir));
            String[] licenses = rubyHelper.getLicenses(gemFile);
            NameVersionPlatformTuple nvpTuple = rubyHelper.getGemNameVersionPlatform(gemFile);
            // The deploy name is passed through ZipUtils.validateEntryName before it is joined
            // into the temp file name and the deploy path.
            String deployName = ZipUtils.validateEntryName(MetadataTransformHelper.nvpToGemDeployName(nvpTuple));

            File gemspecRzFile = new File(tempDir, deployName + "." + "gemspec.rz");
            rubyHelper.createGemspecRz(gemFile, gemspecRzFile);

            String repoKey = fsItem.getRepoKey();
            RepoHelper.deployFile(repoKey,
                    "quick/Marshal.4.8/" + deployName + "." + "gemspec.rz",
                    gemspecRzFile, repositoryService, deployService, securityService);

            // The property path is built from the parsed name, version and platform, not taken
            // from fsItem's path.
            String gemPath = "gems/" + deployName + "." + "gem";
            RepoHelper.setProperty(repoKey, gemPath, "gem.name", new String[]{nvpTuple.name}, propertiesService);
            RepoHelper.setProperty(repoKey, gemPath, "gem.version", new String[]{nvpTuple.version}, propertiesService);

            setGemLicenses(licenses, repoKey, gemPath);

            // gem.platform is recorded only for a non-null platform other than "ruby":
            // "x86_64-linux" is set, "ruby" is not. An earlier platform value is not deleted on
            // this path.
            if (nvpTuple.platform != null && !nvpTuple.platform.equals("ruby")) {
                RepoHelper.setProperty(repoKey, gemPath, "gem.platform", new String[]{nvpTuple.platform}, propertiesService);
            }
            String dependencies = rubyHelper.getGemFileDependencies(gemFile);
            // The helper returns dependencies as one "; "-separated string, stored as a
            // multi-value property, so "a >= 0; b ~> 2.0" becomes two values. When there are none
            // the property is deleted, so values from an earlier deploy do not linger.
            if (StringUtils.isNotBlank(dependencies)) {
                String[] deps = dependencies.split("; ");
                RepoHelper.setProperty(repoKey, gemPath, "gem.runtime.dependencies", deps, propertiesService);
            } else {
                RepoHelper.deleteProperty(repoKey, gemPath, "gem.runtime.dependencies", propertiesService);
            }
        } catch (Exception e) {
            // The failure is recorded on statusHolder with code 500 and then rethrown wrapped, so
            // the caller's operation fails too.
            String message = "Could not update package metadata " + fsItem.getRepoKey() + "/" + fsItem.getPath();
            statusHolder.error(message, 500, e, log);
            throw new RuntimeException(message, e);
        } finally {
            log.debug("Restoring original context");
            SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
        }
        log.debug("addMetadata finished {}", fsItem);
    }

    /**
     * Same copy and parse as addMetadata, but only licenses are written, nothing is deployed, and
     * the deploy name is not validated. The context object is captured once and restored in
     * finally.
     */
    public void addStaticMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        log.debug("addStaticMetadata started {}", fsItem);
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();
        try (GemsTempDir tempDir = new GemsTempDir("addMetadata")) {
            securityService.authenticateAsSystem();

            File gemFile = RepoHelper.vfsItemToFile(fsItem, File.createTempFile(fsItem.getName(), ".gem", tempDir));
            String[] licenses = rubyHelper.getLicenses(gemFile);
            NameVersionPlatformTuple nvpTuple = rubyHelper.getGemNameVersionPlatform(gemFile);
            String deployName = MetadataTransformHelper.nvpToGemDeployName(nvpTuple);

            String repoKey = fsItem.getRepoKey();
            String gemPath = "gems/" + deployName + "." + "gem";
            setGemLicenses(licenses, repoKey, gemPath);
        } catch (Exception e) {
            String message = "Could not update package metadata " + fsItem.getRepoKey() + "/" + fsItem.getPath();
            statusHolder.error(message, 500, e, log);
            throw new RuntimeException(message, e);
        } finally {
            securityContext.setAuthentication(originalAuthentication);
        }
        log.debug("addStaticMetadata finished {}", fsItem);
    }

    private void setGemLicenses(String[] licenses, String repoKey, String gemPath) {
        log.debug("Registering license/s {} for path {} under repo {}", licenses, gemPath, repoKey);
        RepoHelper.setLicenses(repoKey, gemPath, licenses);
    }


    @Override
    public void deleteMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        // If the repository no longer exists there is nothing to undeploy, so the method returns
        // early.
        if (repositoryService.repositoryByKey(fsItem.getRepoKey()) == null) {
            log.debug("Skipping delete metadata for {} because it seems to be deleted [{}]",
                    fsItem.getRepoKey(), fsItem);
            return;
        }
        log.debug("deleteMetadata started {}", fsItem);
        String repoKey = fsItem.getRepoKey();
        String name = fsItem.getName();
        try {
            // The gemspec name comes from the file name rather than from parsing the gem:
            // "rack-2.2.3.gem" becomes "rack-2.2.3", targeting
            // quick/Marshal.4.8/rack-2.2.3.gemspec.rz.
            String deployName = StringUtils.substringBeforeLast(name, ".gem");
            BasicStatusHolder status = RepoHelper.undeploy(repoKey,
                    "quick/Marshal.4.8/" + deployName + "." + "gemspec.rz",
                    repositoryService);

            // An undeploy error is reported but not thrown, unlike exceptions, which are reported
            // and rethrown.
            if (status.isError()) {
                statusHolder.error(status.getStatusMsg(), log);
            }
        } catch (Exception e) {
            statusHolder.error("Could not update package metadata " + repoKey + "/" + name,
                    500, e, log);
            throw new RuntimeException("Could not update package metadata " + repoKey + "/" + name, e);
        }
        log.debug("deleteMetadata finished {}", fsItem);
    }

    /**
     * Read-only: the gemspec.rz is generated only so the helper can read the required Ruby and
     * RubyGems versions. The checksum is fileInfo's stored SHA-256. It does not switch identity,
     * and any failure is logged and returns null.
     */
    @Nullable
    public GemArtifactInfo extractFullMetadata(FileInfo fileInfo) {
        log.debug("Extracting full metadata {}", fileInfo);
        try (GemsTempDir tempDir = new GemsTempDir(fileInfo.getName() + "-extractFullMetadata")) {
            File gemFile = RepoHelper.fileInfoToFile(fileInfo, File.createTempFile(fileInfo.getName(), ".gem", tempDir));
            NameVersionPlatformTuple nvpTuple = rubyHelper.getGemNameVersionPlatform(gemFile);
            String deployName = ZipUtils.validateEntryName(MetadataTransformHelper.nvpToGemDeployName(nvpTuple));
            File gemspecRzFile = new File(tempDir, deployName + "." + "gemspec.rz");
            rubyHelper.createGemspecRz(gemFile, gemspecRzFile);
            String dependencies = rubyHelper.getGemFileDependencies(gemFile);
            // Defaults to an empty immutable list, so the result never carries a null dependency
            // list.
            List<GemDependencyEntry> dependencyEntries = ImmutableList.of();
            if (StringUtils.isNotBlank(dependencies)) {
                String[] deps = dependencies.split("; ");
                dependencyEntries = Arrays.stream(deps).map(GemDependencyEntry::new).collect(Collectors.toList());
            }
            String requiredRubyVersion = rubyHelper.getRequiredRubyVersion(gemspecRzFile);
            String requiredRubyGemsVersion = rubyHelper.getRequiredRubyGemsVersion(gemspecRzFile);
            log.debug("Extracting full metadata finished {}", fileInfo);
            return new GemArtifactInfo(
                    nvpTuple.name, nvpTuple.version, dependencyEntries,
                    getArtifactChecksum(fileInfo), requiredRubyVersion, requiredRubyGemsVersion);
        } catch (Exception e) {
            log.error("Couldn't extract metadata from gem: {}", e.getMessage());
            return null;
        }
    }

    private String getArtifactChecksum(FileInfo fileInfo) {
        return fileInfo.getChecksumsInfo().getSha256();
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Autowired
    public void setRubyHelper(RubyHelper rubyHelper) {
        this.rubyHelper = rubyHelper;
    }
}
