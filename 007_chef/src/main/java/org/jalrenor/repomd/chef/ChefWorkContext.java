package org.jalrenor.repomd.chef;

import java.nio.file.Path;

import org.jalrenor.repomd.WorkContext;

/**
 * Chef-specific context: records licenses and exposes the cookbook provider.
 */
public interface ChefWorkContext extends WorkContext {
    void setLicenseOnPath(String path, String license);

    ChefCookbooksProvider getCookbooksProvider();

    /**
     * Where an uploaded cookbook is kept while its metadata is read.
     */
    Path getTempDirectory();
}
