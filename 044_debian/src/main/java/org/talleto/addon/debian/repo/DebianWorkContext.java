/*
 * Supplies the per-repository settings that a Debian metadata calculation reads: validation
 * switches, Release origin and label, archive formats for Packages indexes, by-hash options,
 * signing key and password, and the temporary-file location. Both constructors read the same
 * system settings once, so a setting changed later only affects contexts built afterwards. The
 * signing key starts from DpkgUtils, the password starts null, and setters can replace both.
 * setSystem and unsetSystem pass this context to WorkContextAuthenticationHelper, and the shared
 * context map starts with an empty list under "auth".
 */
package org.talleto.addon.debian.repo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.WorkContextAuthenticationHelper;
import org.talleto.addon.debian.DebianUtils;
import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianArchiveFormat;
import org.jalrenor.repomd.debian.DebianArtifactAttributesProvider;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds information about the context we are running on.
 */
public class DebianWorkContext implements DebianRepoWorkContext {
    private static final Logger log = LoggerFactory.getLogger(DebianWorkContext.class);
    /**
     * Base value for both Origin and Label; getOrigin may append the repo key to it.
     */
    private static final String ORIGIN = "Artifactory";

    /**
     * Mutable map that collaborators reach through getContextMap; the constructors seed it with an
     * empty raw list under the "auth" key.
     */
    private final Map<String, Object> contextMap = Maps.newHashMap();
    private final String repoKey;
    private final Path tempDirectory;
    /**
     * Fixed once per context, so every temporary path made through this context shares one prefix.
     */
    private final String tempPathPrefix;
    private final boolean runValidations;
    /**
     * Each of these six flags is read from the Artifactory properties by key, and only the Depends
     * check defaults to true when its key is absent. Boolean.parseBoolean turns any value other
     * than a case-insensitive "true" into false, so a misspelt value disables the check.
     */
    private final boolean runDependsFieldValidation;
    private final boolean runEmptyDependsFieldValidation;
    private final boolean runMandatoryFieldValidation;
    private final boolean runProvidesFieldValidation;
    private final boolean runDescriptionMd5FieldValidation;
    private final boolean runStatusFieldValidationEnabled;
    private final boolean addRepoKeyToLabel;
    private final boolean appendMd5ToPackagesFile;
    private final boolean useAcquireByHash;
    /**
     * Read as an int from ConstantValues and returned unchanged by
     * getPackagesByHashHistoryCyclesToKeep.
     */
    private final int packagesByHashHistoryCyclesToKeep;

    private final ArtifactoryDebianArtifactAttributesProvider attributesProvider;
    private final List<DebianArchiveFormat> archiveFormats;
    /**
     * Not final, so setSigningPrivateKey can replace the key loaded from DpkgUtils at
     * construction.
     */
    private String signingPrivateKey;
    private String signingPassword;
    /**
     * False after either constructor; only setVirtualRepoContext changes it.
     */
    private boolean isVirtualRepoContext;

    /**
     * Takes archive format names as strings and passes them through resolveArchiveFormats, so bad
     * input falls back to the default formats instead of failing construction.
     */
    public DebianWorkContext(String repoKey, List<String> archiveFormats) {
        this.runValidations = ConstantValues.debianMetadataValidation.getBoolean();
        this.runDependsFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.depends.field.validation", String.valueOf(Boolean.TRUE)));
        this.runEmptyDependsFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.empty.depends.field.validation", String.valueOf(Boolean.FALSE)));
        this.runMandatoryFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.mandatory.field.validation", String.valueOf(Boolean.FALSE)));
        this.runProvidesFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.provides.field.validation", String.valueOf(Boolean.FALSE)));
        this.runDescriptionMd5FieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.description.md5.field.validation", String.valueOf(Boolean.FALSE)));
        this.runStatusFieldValidationEnabled = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.status.field.validation", String.valueOf(Boolean.FALSE)));
        this.addRepoKeyToLabel = ConstantValues.debianReleaseExtendedLabel.getBoolean();
        this.appendMd5ToPackagesFile = ConstantValues.debianMetadataMd5InPackages.getBoolean();
        this.useAcquireByHash = ConstantValues.debianUseAcquireByHash.getBoolean();
        this.packagesByHashHistoryCyclesToKeep = ConstantValues.debianPackagesByHashHistoryCyclesToKeep.getInt();
        this.repoKey = repoKey;
        this.attributesProvider = new ArtifactoryDebianArtifactAttributesProvider();
        this.tempDirectory = getTempWorkDir();
        // The current time in milliseconds separates contexts created at different moments; a
        // clock value of 1234 gives the prefix "_temp-1234_".
        this.tempPathPrefix = "_temp-" + System.currentTimeMillis() + "_";
        this.signingPrivateKey = DpkgUtils.getPrivateKey();
        contextMap.put("auth", new LinkedList());
        this.archiveFormats = resolveArchiveFormats(archiveFormats);
        this.isVirtualRepoContext = false;
    }

    /**
     * Takes already-parsed formats and stores the list as given. Unlike the string-based
     * constructor, it does not add GZIP, filter, remove duplicates or sort.
     */
    public DebianWorkContext(List<DebianArchiveFormat> debianArchiveFormats, String repoKey) {
        this.runValidations = ConstantValues.debianMetadataValidation.getBoolean();
        this.runDependsFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.depends.field.validation", String.valueOf(Boolean.TRUE)));
        this.runEmptyDependsFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.empty.depends.field.validation", String.valueOf(Boolean.FALSE)));
        this.runMandatoryFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.mandatory.field.validation", String.valueOf(Boolean.FALSE)));
        this.runProvidesFieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.provides.field.validation", String.valueOf(Boolean.FALSE)));
        this.runDescriptionMd5FieldValidation = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.description.md5.field.validation", String.valueOf(Boolean.FALSE)));
        this.runStatusFieldValidationEnabled = Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("artifactory.debian.metadata.status.field.validation", String.valueOf(Boolean.FALSE)));
        this.addRepoKeyToLabel = ConstantValues.debianReleaseExtendedLabel.getBoolean();
        this.appendMd5ToPackagesFile = ConstantValues.debianMetadataMd5InPackages.getBoolean();
        this.useAcquireByHash = ConstantValues.debianUseAcquireByHash.getBoolean();
        this.packagesByHashHistoryCyclesToKeep = ConstantValues.debianPackagesByHashHistoryCyclesToKeep.getInt();
        this.repoKey = repoKey;
        this.attributesProvider = new ArtifactoryDebianArtifactAttributesProvider();
        this.tempDirectory = getTempWorkDir();
        this.tempPathPrefix = "_temp-" + System.currentTimeMillis() + "_";
        this.signingPrivateKey = DpkgUtils.getPrivateKey();
        contextMap.put("auth", new LinkedList());
        this.archiveFormats = debianArchiveFormats;
        this.isVirtualRepoContext = false;
    }

    public void setVirtualRepoContext(boolean virtualRepoContext) {
        isVirtualRepoContext = virtualRepoContext;
    }

    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public Path getTempDirectory() {
        return tempDirectory;
    }

    @Override
    public void setSystem() {
        WorkContextAuthenticationHelper.setSystem(this);
    }

    @Override
    public void unsetSystem() {
        WorkContextAuthenticationHelper.unsetSystem(this);
    }

    @Override
    public String getRepoId() {
        return repoKey;
    }

    public String getContextPath() {
        return null;
    }

    public Repo getRepo() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    @Override
    public String getSubject() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    /**
     * Delegates to DebianUtils on each call instead of caching, so it returns the forced set as it
     * is at the time of the call.
     */
    public Set<String> getForcedArchitectures() {
        return DebianUtils.getForcedArchitectures();
    }

    public String getSigningPrivateKey() {
        return signingPrivateKey;
    }

    public void setSigningPrivateKey(String signingPrivateKey) {
        this.signingPrivateKey = signingPrivateKey;
    }

    public String getSigningPassword() {
        return signingPassword;
    }

    public void setSigningPassword(String signingPassword) {
        this.signingPassword = signingPassword;
    }

    /**
     * With addRepoKeyToLabel on and repo key "deb-local", this returns "Artifactory-deb-local";
     * with it off, just "Artifactory".
     */
    public String getOrigin() {
        return addRepoKeyToLabel ? ORIGIN + "-" + repoKey : ORIGIN;
    }

    /**
     * Label is always identical to Origin.
     */
    public String getLabel() {
        return getOrigin();
    }

    @Override
    public String getTempPathPrefix() {
        return tempPathPrefix;
    }

    @Override
    public DebianArtifactAttributesProvider getArtifactAttributesProvider() {
        return attributesProvider;
    }

    /**
     * Called from the constructors, so the directory comes from ArtifactoryHome once per context.
     */
    private Path getTempWorkDir() {
        return ArtifactoryHome.get().getTempWorkDir().toPath();
    }

    public boolean shouldRunValidations() {
        return runValidations;
    }

    public boolean dependsFieldValidationEnabled() {
        return runDependsFieldValidation;
    }

    public boolean emptyDependsFieldValidationEnabled() {
        return runEmptyDependsFieldValidation;
    }

    public boolean mandatoryFieldsValidationEnabled() {
        return runMandatoryFieldValidation;
    }

    public boolean providesFieldValidationEnabled() {
        return runProvidesFieldValidation;
    }

    public boolean descriptionMd5FieldValidationEnabled() {
        return runDescriptionMd5FieldValidation;
    }

    public boolean statusFieldValidationEnabled() {
        return runStatusFieldValidationEnabled;
    }

    /**
     * Hard-wired to true, independent of configuration.
     */
    public boolean shouldCacheExtraAttributes() {
        return true;
    }

    public boolean shouldAppendMd5ToPackagesFile() {
        return appendMd5ToPackagesFile;
    }

    public boolean isUseAcquireByHash() {
        return useAcquireByHash;
    }

    public boolean isVirtualRepoContext() {
        return isVirtualRepoContext;
    }

    public int getPackagesByHashHistoryCyclesToKeep() {
        return packagesByHashHistoryCyclesToKeep;
    }

    @Override
    public List<DebianArchiveFormat> getPackagesArchiveFormats() {
        return archiveFormats;
    }

    /**
     * If any exception is thrown while turning the given names into formats, it is logged at warn
     * level and the defaults are used instead, which are GZIP plus BZ2.
     */
    private List<DebianArchiveFormat> resolveArchiveFormats(List<String> resolvedFormats) {
        try {
            return archiveFormatsFrom(resolvedFormats);
        } catch (Exception e) {
            log.warn("Bad format of Packages archive formats given,  :'{}'. Using defaults instead.  --> {}.  ", e.getMessage());
            return archiveFormatsFrom(null);
        }
    }

    /**
     * GZIP is always added first. A null list also adds BZ2, while a non-null list, even an empty
     * one, adds only the given names, so an empty list gives just [GZIP]. For example, given [" ",
     * GZIP's extension] the working list is [GZIP ext, " ", GZIP ext]. The blank is dropped and
     * distinct removes the repeat, leaving [GZIP].
     */
    private List<DebianArchiveFormat> archiveFormatsFrom(List<String> optionalFormats) {
        List<DebianArchiveFormat> result = Lists.newArrayList();
        List<String> formats = Lists.newArrayList();
        formats.add(DebianArchiveFormat.GZIP.ext);
        if (optionalFormats != null) {
            formats.addAll(optionalFormats);
        } else {
            formats.add(DebianArchiveFormat.BZ2.ext);
        }
        // Blank names are skipped before parsing, names that DebianArchiveFormat.from maps to null
        // are dropped, and distinct keeps each format once.
        formats.stream()
                .filter(StringUtils::isNotBlank)
                .map(DebianArchiveFormat::from)
                .filter(Objects::nonNull)
                .distinct()
                .forEach(result::add);
        // Sorting with DebianArchiveFormat.compare makes the result order independent of the input
        // order.
        result.sort(DebianArchiveFormat::compare);
        return result;
    }
}
