/*
 * Supplies the per-run settings the repomd Opkg indexer reads for one repository: its key, a temp
 * directory under the Artifactory home, a timestamped temp-file prefix, the signing key and
 * passphrase, and an attributes provider that writes package properties. Every field-validation
 * switch returns false while extra-attribute caching returns true, so indexing skips package field
 * checks. The signing key is read once in the constructor. The passphrase stays null until
 * setSigningPassword is called, so it must be set before anything reads getSigningPassword.
 */
package org.talleto.addon.opkg.repo;

import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Map;

import org.talleto.addon.common.repomd.WorkContextAuthenticationHelper;
import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.talleto.common.ArtifactoryHome;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.DpkgArtifactAttributesProvider;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;

public class OpkgWorkContext implements OpkgRepoWorkContext {

    /**
     * getContextMap returns this mutable map as is, so callers share it and can change it; the
     * constructor seeds the "auth" key with an empty LinkedList.
     */
    private Map<String, Object> contextMap = Maps.newHashMap();
    private final String repoKey;
    private final Path tempDirectory;
    private final String tempPathPrefix;
    private String signingPrivateKey;
    private String signingPassword;
    private final OpkgArtifactAttributesProvider attributesProvider;

    public OpkgWorkContext(
            String repoKey) {
        this.attributesProvider = new OpkgArtifactAttributesProvider();
        this.repoKey = repoKey;
        this.tempDirectory = getTempWorkDir();
        // Read only here, so a key change after construction is not seen by this context.
        signingPrivateKey = DpkgUtils.getPrivateKey();
        contextMap.put("auth", new LinkedList<>());
        // The milliseconds make the prefix differ between contexts built at different times; for
        // example, 123 gives "_temp-123_".
        this.tempPathPrefix = "_temp-" + System.currentTimeMillis() + "_";
    }

    @Override
    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    @Override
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

    @Override
    public boolean shouldRunValidations() {
        return false;
    }

    @Override
    public boolean dependsFieldValidationEnabled() {
        return false;
    }

    @Override
    public boolean emptyDependsFieldValidationEnabled() {
        return false;
    }

    @Override
    public boolean mandatoryFieldsValidationEnabled() {
        return false;
    }

    @Override
    public boolean providesFieldValidationEnabled() {
        return false;
    }

    @Override
    public boolean descriptionMd5FieldValidationEnabled() {
        return false;

    }

    @Override
    public boolean statusFieldValidationEnabled() {
        return false;
    }

    @Override
    public boolean shouldCacheExtraAttributes() {
        return true;
    }

    @Override
    public String getTempPathPrefix() {
        return tempPathPrefix;
    }

    @Override
    public String getContextPath() {
        // No context path is reported, so callers get null.
        return null;
    }

    @Override
    public Repo getRepo() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    @Override
    public String getSubject() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    @Override
    public DpkgArtifactAttributesProvider getArtifactAttributesProvider() {
        return this.attributesProvider;
    }

    @Override
    public String getSigningPrivateKey() {
        return signingPrivateKey;
    }

    @Override
    public String getSigningPassword() {
        return signingPassword;
    }

    public void setSigningPassword(String signingPassword) {
        this.signingPassword = signingPassword;
    }

    private Path getTempWorkDir() {
        return ArtifactoryHome.get().getTempWorkDir().toPath();
    }
}
