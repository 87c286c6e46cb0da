package org.jalrenor.repomd.dpkg;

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
}
