package org.talleto.addon.conan.common;

import javax.annotation.Nonnull;

import org.talleto.addon.common.repomd.ArtifactoryWorkContext;
import org.jalrenor.repomd.conan.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.conan.common.ConanWorkContext;

/**
 * Work context for a conan request.
 */
public class ConanWorkContextImpl extends ArtifactoryWorkContext implements ConanWorkContext {
    /**
     * Built by ConanResource as the context URL plus "api/conan/<repoKey>", with no trailing
     * slash.
     */
    private final String baseUrl;
    private final ArtifactAttributesProvider attributesProvider;

    public ConanWorkContextImpl(@Nonnull String baseUrl) {
        this.baseUrl = baseUrl;
        // One attributes provider is created per context and reused for every call.
        this.attributesProvider = new ArtifactAttributesProviderImpl();
    }

    @Override
    @Nonnull
    public String getBaseURL() {
        return baseUrl;
    }

    @Override
    @Nonnull
    public ArtifactAttributesProvider getArtifactAttributesProvider() {
        return attributesProvider;
    }

    @Override
    public boolean isChecksumDeploySupported() {
        // Always true for Conan requests.
        return true;
    }
}
