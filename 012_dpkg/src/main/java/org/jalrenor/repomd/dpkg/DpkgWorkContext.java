package org.jalrenor.repomd.dpkg;

import java.nio.file.Path;
import java.util.Map;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;

/**
 * Work context for dpkg repositories. The transformer reads shouldRunValidations() for each
 * artifact, so a change takes effect on the next artifact.
 */
public interface DpkgWorkContext extends WorkContext {

    String getSigningPrivateKey();

    String getSigningPassword();

    void setSigningPassword(String password);

    String getRepoId();

    boolean shouldRunValidations();

    /**
     * Which of the control-file rules the extractor's validators check (when validations run at all).
     */
    boolean dependsFieldValidationEnabled();

    boolean emptyDependsFieldValidationEnabled();

    boolean mandatoryFieldsValidationEnabled();

    boolean providesFieldValidationEnabled();

    boolean descriptionMd5FieldValidationEnabled();

    boolean statusFieldValidationEnabled();

    boolean shouldCacheExtraAttributes();

    /**
     * The name of the repository folder that the indexers write into before they move their results in place.
     */
    String getTempPathPrefix();

    /**
     * The local folder for the indexers' temp files.
     */
    Path getTempDirectory();

    Map<String, Object> getContextMap();

    String getContextPath();

    Repo getRepo();

    String getSubject();
}
