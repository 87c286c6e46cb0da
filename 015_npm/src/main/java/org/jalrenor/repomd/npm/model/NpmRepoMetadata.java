package org.jalrenor.repomd.npm.model;

/**
 * The repository-wide listing (all.json): the metadata of every package, by package name.
 */
public class NpmRepoMetadata extends NpmJsonMap<NpmPackageMetadata> {
}
