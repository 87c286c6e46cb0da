/*
 * Declares the Conan v1 "conans" operations that a repository implements. A recipe is addressed by
 * its name, version, user and channel, and binary operations add a package id. Each operation
 * returns a non-null JAX-RS Response.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * The Conan v1 "conans" calls of one repository.
 */
public interface ConanHandler {
    /**
     * Recipe and binary operations come in pairs that differ only by the extra packageId argument.
     */
    @Nonnull
    Response getRecipeManifest(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    @Nonnull
    Response getBinaryManifest(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId);

    /**
     * Besides the reference, the call takes the files' sizes in a String-to-Long map.
     */
    @Nonnull
    Response getRecipeUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull Map<String, Long> fileSizes);

    @Nonnull
    Response getBinaryUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId, @Nonnull Map<String, Long> fileSizes);

    @Nonnull
    Response getRecipeSnapshot(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    @Nonnull
    Response getBinarySnapshot(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId);

    @Nonnull
    Response getRecipeDownloadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    @Nonnull
    Response getBinaryDownloadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId);

    /**
     * removeRecipe takes only the reference, whereas the other removals also take a map of string
     * lists naming what to remove.
     */
    @Nonnull
    Response removeRecipe(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    /**
     * The map comes first here, before the reference parts, unlike the get methods.
     */
    @Nonnull
    Response removePackages(@Nonnull Map<String, List<String>> packageIdsMap, @Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    @Nonnull
    Response removeRecipeFiles(@Nonnull Map<String, List<String>> files, @Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    @Nonnull
    Response removePackageFiles(@Nonnull Map<String, List<String>> files, @Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId);

    @Nonnull
    Response search(String query);

    /**
     * Searches packages of one recipe reference; the query may also be null here.
     */
    @Nonnull
    Response searchPackages(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, String query);
}
